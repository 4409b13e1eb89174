package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * How a business transaction is carried on to the end-user monitoring of its response, by the
 * id of the entry interceptor that started it.
 */
public interface PropagationConfig {

    public int getId();
}
