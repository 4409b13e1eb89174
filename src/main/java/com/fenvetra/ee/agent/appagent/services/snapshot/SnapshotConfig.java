package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The snapshot limits that the transaction monitor reads while it records a snapshot: the call-stack
 * policy values that the snapshot service reads from the node properties, and the exit-call limits.
 */
public class SnapshotConfig {
    /** Call-stack depth of the policy; 10 means "the call-stack filter's default depth". */
    public static volatile int policyDepth = 10;
    public static volatile int policyExit;
    public static volatile int policyMode;
    public static volatile int policyPriority;
    public static volatile int policyQueue;
    public static volatile int policySize;
    public static volatile boolean policyDetail;
    public static volatile boolean policyOverride;
    public static volatile int intervalSeconds = 120;
    public static volatile int intervalMillis = 120 * 1000;
    /** Most exit calls kept in one snapshot. */
    public static volatile int maxExitCalls = 500;
    /** Exit calls at least this slow (ms) are kept in a snapshot. */
    public static volatile int slowCallThreshold = 500;
    /** Asynchronous exit calls at least this slow (ms) are kept in a snapshot. */
    public static volatile long slowThreshold = 10L;
    /** Most snapshots that forked threads of one transaction take. */
    public static volatile int maxSnapshots = 1000;
    /** How long after a start or a configuration change the startup strategy takes snapshots (ms). */
    public static volatile long startupPeriod = 10L * 60 * 1000;

    private static final SnapshotConfig INSTANCE = new SnapshotConfig();

    private SnapshotConfig() {
    }

    /** The limits as one object, for the callers that are handed them. */
    public static SnapshotConfig getInstance() {
        return INSTANCE;
    }

    /** Whether only exit calls past a threshold are kept in a snapshot. */
    public boolean isExitCallThresholdEnabled() {
        return slowCallThreshold > 0;
    }

    public long getExitCallThresholdMillis() {
        return slowCallThreshold;
    }

    /** The threshold of the exit-call types that have their own, the asynchronous ones. */
    public long getTypedExitCallThresholdMillis() {
        return slowThreshold;
    }
}
