package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/** Resets, each minute, the count of occurrence-sampling snapshots taken in that minute. */
class CounterResetTask implements CleanupHook {
    private final OccurrenceSamplingStrategy strategy;

    CounterResetTask(OccurrenceSamplingStrategy strategy) {
        this.strategy = strategy;
    }

    public void run() {
        OccurrenceSamplingStrategy.getCounter(strategy).set(0);
    }
}
