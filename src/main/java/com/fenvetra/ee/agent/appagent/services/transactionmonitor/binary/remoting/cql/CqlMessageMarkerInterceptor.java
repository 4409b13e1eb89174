/*
 * Marks CQL remoting messages for correlation, but only while the transaction monitor has an
 * active context. onMethodBeginTracked checks for that context. If it is present, the method calls
 * CqlCorrelationHelper.activate(); if not, it only writes a debug line naming the class of
 * incomingCtx. The name, the description, the logger name and the two debug prefixes are built in
 * the class initializer. Each goes through toXorChars and then fromXorChars, which use this
 * class's own keys. The method end callback does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Marks incoming CQL remoting messages while the transaction monitor has an active context.
 */
public class CqlMessageMarkerInterceptor extends AbstractInterceptor {

	private static final int interceptorId;
	private static final String name;
	private static final String description;
	
	private static final Logger log;
	
	private static final String[] strings;

	static {
        String[] strs=new String[2];
        name=fromXorChars(toXorChars(""));
        description=fromXorChars(toXorChars(""));
        strs[0]=fromXorChars(toXorChars(""));
        strs[1]=fromXorChars(toXorChars(""));
        strings = strs;
		interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingMessageMarkerInterceptor.ordinal();
        log = Logger.getLogger(fromXorChars(toXorChars("")));
	}
	
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void onMethodEndTracked(Object incomingCtx, Object returnValue,
			String className, String methodName, Object[] args,
			Throwable thrown, Object stateObject, int methodIndex) {
	}

	@Override
	public Object onMethodBeginTracked(Object incomingCtx, String className,
			String methodName, Object[] args, int methodIndex) {
        // activate() is called only on this branch, so a message that arrives without an active
        // context is never marked.
        if (TransactionMonitorAgentService.getTransactionMonitor().getActiveContext() != null) {
            if (log.isDebugEnabled()) {
                // incomingCtx is dereferenced only when debug logging is on, so a null context
                // fails only in that case.
                log.debug(strings[1] + incomingCtx.getClass().getName());
            }
            CqlCorrelationHelper.activate();
        } else {
            if (log.isDebugEnabled()) {
                log.debug(strings[0] + incomingCtx.getClass().getName());
            }
        }
		return null;
	}

	// Decoding of the obfuscated string constants
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			// Only a one-character string gets this extra XOR with 0x13.
			chars[0] ^= 0x13;
		}
		return chars;
	}

	private static String fromXorChars(char[] chars) {
		for (int idx = 0; idx < chars.length; idx++) {
			int key;
			// The key cycles by index modulo 5; for example, index 6 gives 6 % 5 = 1, so that
			// character is XORed with 124.
			switch (idx % 5) {
				case 0:
					key = 63;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 70;
					break;
				default:
					key = 19;
					break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		return new String(chars).intern();
	}

}
