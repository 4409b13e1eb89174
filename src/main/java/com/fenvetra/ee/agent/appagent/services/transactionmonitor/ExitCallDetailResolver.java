package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Reads the detail of a custom asynchronous exit call from its invocation, and hands the call's
 * correlation to it.
 */
public interface ExitCallDetailResolver {

    String getDetail(MethodExecutionEnvironment environment);

    void setCorrelation(MethodExecutionEnvironment environment, String correlation);
}
