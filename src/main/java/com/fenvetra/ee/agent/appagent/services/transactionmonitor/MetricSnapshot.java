package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The thread metrics of a completed transaction or call: CPU and user time, time and count blocked, time and count
 * waited; reported when thread metrics are enabled.
 */
public interface MetricSnapshot {

    boolean isThreadMetricsEnabled();

    long getCpuTime();

    long getUserTime();

    long getBlockedTime();

    long getBlockedCount();

    long getWaitedTime();

    long getWaitedCount();

    default boolean hasSecondaryValues() {
        return isThreadMetricsEnabled();
    }

    default long secondaryValueE() {
        return getCpuTime();
    }

    default long secondaryValueF() {
        return getUserTime();
    }

    default long secondaryValueG() {
        return getBlockedTime();
    }

    default long secondaryValueH() {
        return getBlockedCount();
    }

    default long secondaryValueI() {
        return getWaitedTime();
    }

    default long secondaryValueJ() {
        return getWaitedCount();
    }
}
