package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The shortest exit calls, in milliseconds, that the top exit-call statistics count: database calls and
 * the other exit calls. Nothing sets them: every exit call counts.
 */
public final class SnapshotThresholds {
    public static volatile int databaseCallThresholdMs;
    public static volatile int exitCallThresholdMs;

    private SnapshotThresholds() {
    }
}
