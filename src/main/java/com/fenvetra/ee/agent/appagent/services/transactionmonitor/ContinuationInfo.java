package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * What a transaction hands to an object that it forks a thread with: the correlation header by which the forked
 * run continues the transaction, the business transaction it runs under, the forking transaction, and the exit call
 * that records the fork in the forking transaction's snapshot.
 */
public class ContinuationInfo {
    private final String transactionToken;
    private final TransactionContext entry;
    private SnapshotExitCall exitCall;
    private TransactionContext4 parentTransaction;
    private Object headers;
    private Object state;

    public ContinuationInfo(String transactionToken, TransactionContext entry, SnapshotExitCall exitCall) {
        this.transactionToken = transactionToken;
        this.entry = entry;
        this.exitCall = exitCall;
    }

    /** The correlation header that the forked run continues the transaction by. */
    public String getTransactionToken() {
        return transactionToken;
    }

    public TransactionContext getEntry() {
        return entry;
    }

    /** The exit call that records the fork; null when none was recorded. */
    public SnapshotExitCall getTrackedHandle() {
        return exitCall;
    }

    public void setExitCall(SnapshotExitCall exitCall) {
        this.exitCall = exitCall;
    }

    public TransactionContext4 getParentTransaction() {
        return parentTransaction;
    }

    public void setParentTransaction(TransactionContext4 parentTransaction) {
        this.parentTransaction = parentTransaction;
    }

    public Object getHeaders() {
        return headers;
    }

    public void setHeaders(Object headers) {
        this.headers = headers;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
