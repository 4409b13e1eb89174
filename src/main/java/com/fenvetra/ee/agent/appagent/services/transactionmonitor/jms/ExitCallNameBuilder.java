package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;

import java.util.Map;

/**
 * A naming scheme of JMS business transactions: the name is a value read from the message that started the
 * transaction, as the scheme's properties select it.
 */
public abstract class ExitCallNameBuilder implements NamingScheme {

    public String format(TransactionContext4 entryPoint, Map<String, String> properties) {
        return extractValue(entryPoint, properties);
    }

    /** The value of the message that names the transaction, or null when the message has none. */
    public abstract String extractValue(TransactionContext4 context, Map<String, String> properties);
}
