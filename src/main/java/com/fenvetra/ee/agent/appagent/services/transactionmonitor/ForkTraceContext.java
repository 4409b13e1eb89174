package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * What the run of a forked thread continues: the correlation header of the forking transaction, that transaction,
 * and the exit call that records the fork in its snapshot.
 */
public class ForkTraceContext {
    private final String transactionToken;
    private SnapshotExitCall trackedHandle;
    private TransactionContext4 parentTransaction;

    public ForkTraceContext(String transactionToken, SnapshotExitCall trackedHandle) {
        this.transactionToken = transactionToken;
        this.trackedHandle = trackedHandle;
    }

    /** The correlation header that the forked run continues the transaction by. */
    public String getTransactionToken() {
        return transactionToken;
    }

    /** The exit call that records the fork; null when none was recorded. */
    public SnapshotExitCall getTrackedHandle() {
        return trackedHandle;
    }

    protected void setTrackedHandle(SnapshotExitCall trackedHandle) {
        this.trackedHandle = trackedHandle;
    }

    public TransactionContext4 getParentTransaction() {
        return parentTransaction;
    }

    public void setParentTransaction(TransactionContext4 parentTransaction) {
        this.parentTransaction = parentTransaction;
    }
}
