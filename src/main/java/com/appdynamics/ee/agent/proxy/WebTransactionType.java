/*
 * An entry-point monitor for web business transactions that registers with the WEB transaction and
 * entry-point types. It returns a fixed name computed once at class load, and creates a
 * DefaultAgentDelegate for each delegate request.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractEntryPointMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;

public class WebTransactionType extends AbstractEntryPointMonitor {
	private static final String transactionName = decode("");

	public WebTransactionType() {
		// Both the business transaction type and the entry point type are WEB.
		super(BusinessTransactionType.WEB, TransactionEntryPointType.WEB);
	}

	@Override
	protected String getName() {
		return transactionName;
	}

	@Override
	protected AgentDelegate2 createDelegate() {
		// A new DefaultAgentDelegate is created each time the parent asks for one.
		return new DefaultAgentDelegate();
	}

	/**
	 * XORs each character with a key picked by its position mod 5 and interns the result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
