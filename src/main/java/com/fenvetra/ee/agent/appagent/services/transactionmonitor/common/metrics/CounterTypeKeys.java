package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The key under which a performance counter is named in a metric path.
 */
public final class CounterTypeKeys {

    private CounterTypeKeys() {
    }

    public static String toKey(BTPerformanceCounterType type) {
        return type.name();
    }
}
