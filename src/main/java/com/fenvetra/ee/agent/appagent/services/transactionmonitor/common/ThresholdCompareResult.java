package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The outcomes of comparing a request's response time with its business transaction's
 * thresholds.
 */
public final class ThresholdCompareResult {

    public enum Result {
        BELOW_THRESHOLD,
        NORMAL,
        SLOW,
        EXTREMELY_SLOW,
        STALL,
        ABANDONED,
        ERROR
    }

    private ThresholdCompareResult() {
    }
}
