package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The details of one intercepted call that an entry point resolves, kept by the thread's
 * transaction context and set anew for every call, so it is not handed on once the call is over.
 */
public abstract class AbstractCallDetails extends AbstractTransactionData implements TransactionContext4 {

    public boolean isReleasable() {
        return false;
    }
}
