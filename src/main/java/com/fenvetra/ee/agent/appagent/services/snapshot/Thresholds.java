package com.fenvetra.ee.agent.appagent.services.snapshot;

/** The limits past which a method's execution statistics call for a snapshot: its average duration and its error count. */
public class Thresholds {
    private final int maxAverageDuration;
    private final int maxErrorCount;

    public Thresholds(int maxAverageDuration, int maxErrorCount) {
        this.maxAverageDuration = maxAverageDuration;
        this.maxErrorCount = maxErrorCount;
    }

    public int getMaxAverageDuration() {
        return maxAverageDuration;
    }

    public int getMaxErrorCount() {
        return maxErrorCount;
    }
}
