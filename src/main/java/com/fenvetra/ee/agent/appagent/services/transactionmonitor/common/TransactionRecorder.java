package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import java.util.List;

/**
 * Records a transaction as it completes: its snapshot in progress takes the transaction's start and
 * exit points before the end is timed, the agent counts the call once it is timed, and each exit
 * call recorded into the snapshot leaves it with no exit call running.
 */
public class TransactionRecorder {

    private final TransactionMonitor services;
    private final TransactionContext businessTransaction;
    private final TransactionContext4 transaction;

    public TransactionRecorder(TransactionMonitor services, TransactionContext businessTransaction,
                               TransactionContext4 transaction, List<ExitPointEntry> entries) {
        this.services = services;
        this.businessTransaction = businessTransaction;
        this.transaction = transaction;
    }

    public void prepare() {
        SnapshotRequest request = transaction.getSnapshotRequest();
        if (request != null) {
            request.bind(transaction);
        }
    }

    public void record(int elapsed) {
        if (services != null && businessTransaction != null && !transaction.isNested()) {
            services.getMetricsReporter().recordCalls(transaction);
        }
    }

    public void flush() {
        SnapshotRequest request = transaction.getSnapshotRequest();
        if (request != null) {
            request.initExitCalls();
        }
    }
}
