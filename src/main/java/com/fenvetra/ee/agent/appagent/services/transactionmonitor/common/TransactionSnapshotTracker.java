package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.util.Clock;

/**
 * Decides at a transaction's end what becomes of its snapshot in progress: it takes the transaction's
 * duration, and a slow, very slow or stalled transaction keeps it for sending while the limit of its
 * kind of request allows.
 */
public class TransactionSnapshotTracker {

    public void recordDuration(int duration, TransactionContext4 transaction) {
        SnapshotRequest request = transaction.getSnapshotRequest();
        if (request != null) {
            request.setDuration(duration);
        }
    }

    public void onSlow(TransactionContext4 transaction) {
        keep(transaction, TypedRequestCounter.getSlowCounter());
    }

    public void onVerySlow(TransactionContext4 transaction) {
        keep(transaction, TypedRequestCounter.getSlowCounter());
    }

    public void onStall(TransactionContext4 transaction) {
        keep(transaction, TypedRequestCounter.getStallCounter());
    }

    private static void keep(TransactionContext4 transaction, TypedRequestCounter limit) {
        SnapshotRequest request = transaction.getSnapshotRequest();
        if (request != null && limit.tryAcquire(Clock.now())) {
            request.setActive(true);
        }
    }
}
