package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The entry point of one intercepted call, as its interceptor resolved it: what the matchers of
 * the business transaction rules look at.
 */
public interface TransactionContext4 {

    /**
     * Whether the thread may hand this entry point on once the call is over.
     */
    public boolean isReleasable();
}
