package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;

import java.util.Map;

/**
 * A rule that names a business transaction from its entry point, with the properties that the
 * discovery configuration gives the scheme.
 */
public interface NamingScheme {

    String format(TransactionContext4 entryPoint, Map<String, String> properties);

    default String resolveName(TransactionContext4 entryPoint, Map<String, String> properties) {
        return format(entryPoint, properties);
    }
}
