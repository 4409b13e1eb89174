/*
 * Listener that prints a fixed prefix followed by the class name to standard output for each
 * reported class event, and ignores method events.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

class ConsoleTraceHook implements CallListener {
	
	private static final String prefix;
	
	private ConsoleTraceHook() {};
	
	public void reportEvent(ClassEvent c, CallKey ck) {
		System.out.println( prefix + c.getName() + "");
	}

	/**
	 * Does nothing, so only class-level events produce output.
	 */
	public void handleEvent(ClassEvent c, CallInfo methodInfo,
			MethodDescriptor me, CallKey ck) {
		
	}

	static {
		// Decodes the printed prefix.
		char a[] = "".toCharArray();
		// Each char is XORed with one of five keys chosen by its index mod 5. For example, index 7
		// gives 7 mod 5 = 2 and so uses the third key.
		int l = a.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				a[i] = (char) (a[i] ^ 'q');
				break;
			case 1:
				a[i] = (char) (a[i] ^ '{');
				break;
			case 2:
				a[i] = (char) (a[i] ^ 'F');
				break;
			case 3:
				a[i] = (char) (a[i] ^ 'm');
				break;
			default:
				a[i] = (char) (a[i] ^ 'U');
				break;
			}
		}
		prefix = new String(a).intern();
	}
}
