package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

/**
 * Records what business transactions do into the transaction counters: their response times, their calls,
 * their errors and the durations of their asynchronous processing.
 */
public class TransactionMetricsReporter {

    private final TransactionMetrics counters;

    public TransactionMetricsReporter(TransactionMetrics counters) {
        this.counters = counters;
    }

    public void recordTransaction(long elapsedTime, TransactionContext4 transaction) {
        counters.getAverageResponseTime().record(elapsedTime);
    }

    public void recordCalls(TransactionContext4 transaction) {
        counters.getCallsPerMinute().record(1L);
    }

    public void recordDuration(long duration) {
        counters.getAverageEndToEndLatency().record(duration);
    }

    public void addErrors(TransactionContext4 transaction, int errors) {
        counters.getErrorsPerMinute().record(errors);
    }
}
