package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * A demarcated request that the request timeout monitor watches: when it started, whether it
 * was begun and is to be ended through the API, and the thread state to hand on when it is
 * ended for it.
 */
class PendingRequest {

    final TransactionInfo transactionInfo;
    final boolean transactionName;
    final boolean hasTermination;
    final long startTime;
    final TransactionContext2 transactionReporter;

    PendingRequest(RequestTimeoutMonitor monitor, TransactionInfo transactionInfo, boolean entry, boolean exit,
                   long startTime, TransactionContext2 transactionReporter) {
        this.transactionInfo = transactionInfo;
        this.transactionName = entry;
        this.hasTermination = exit;
        this.startTime = startTime;
        this.transactionReporter = transactionReporter;
    }

    @Override
    public String toString() {
        return "PendingRequest{" + transactionInfo + ", started=" + startTime + ", ended by API=" + hasTermination + "}";
    }
}
