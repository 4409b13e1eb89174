package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Makes the correlation header that an outgoing call of the given transaction carries.
 */
public interface ExitCallFilter<T> {

    String buildCorrelationHeader(T context);

    default String buildCorrelationString(T context) {
        return buildCorrelationHeader(context);
    }
}
