package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Records the response times of transactions that completed normally.
 */
public interface TransactionMetricsRecorder {

    void recordNormalArt(int executionTime, TransactionSnapshot transactionSnapshot);
}
