/*
 * Defines the entry-point monitor for WordPress PHP transactions. It passes PHP_WORDPRESS as both
 * the business transaction type and the entry point type. Its name is built once at class load,
 * and it creates a new DefaultAgentDelegate each time one is requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class WordPressTransactionDefinition extends AbstractEntryPointMonitor {

    private static final String NAME;

    static {
        // XORs each char with a key chosen by its index mod 5; for example, index 5 wraps back to
        // the first key. The interned result is fixed for the life of the class.
        char[] value = "".toCharArray();
        for(int i = 0, len = value.length; i < len; i++) {
            int ix = (i % 5);
            switch(ix) {
                case 0: value[i] ^= 0x68; break;
                case 1: value[i] ^= 0x7d; break;
                case 2: value[i] ^= 0x51; break;
                case 3: value[i] ^= 0x78; break;
                case 4: value[i] ^= 0x12; break;
            }
        }
        NAME = new String(value).intern();
    }

    public WordPressTransactionDefinition() {
		super(BusinessTransactionType.PHP_WORDPRESS, TransactionEntryPointType.PHP_WORDPRESS);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	protected AgentDelegate2 createDelegate() {
		return new DefaultAgentDelegate();
	}

}
