/*
 * Saves a copy of thirteen snapshot limits when an instance is created and writes them back to the
 * same statics on apply.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The snapshot limits in force before the transaction monitor lifted them: while the override lasts, changed
 * node properties are kept here, and {@link #apply()} puts them back in force when it ends.
 */
class PendingLimits {
    /**
     * Each initializer runs at construction, so a field not assigned afterwards holds the value in
     * force when the instance was made, and apply writes that same value back.
     */
    int maxCallsPerSnapshot = SnapshotManager2.maxCallsPerSnapshot;
    /**
     * These three are holders that are read through getValue and restored through setValue, not
     * plain fields.
     */
    int sessionCache = SnapshotManager2.sessionCache.getValue();
    int exitCallCache = SnapshotManager2.exitCallCache.getValue();
    int callStackCache = SnapshotManager2.callStackCache.getValue();
    int minChildCount = SnapshotManager2.minChildCount;
    int maxRetainedSnapshots = SnapshotManager2.maxRetainedSnapshots;
    int maxQueueDepth = SnapshotManager2.maxQueueDepth;
    int maxPendingCount = SnapshotManager2.maxPendingCount;
    int maxRetainedCount = SnapshotManager2.maxRetainedCount;
    int maxLocalCalls = SnapshotManager2.maxLocalCalls;
    int timeoutMs = SnapshotManager2.timeoutMs;
    /**
     * Comes from SnapshotConfig rather than SnapshotManager2 and is restored there.
     */
    int policyDepth = SnapshotConfig.policyDepth;
    boolean flushOnStop = SnapshotManager2.flushOnStop;

    /**
     * The fields are written one by one with no lock, so code reading the statics during apply can
     * see some limits restored and others not yet.
     */
    void apply() {
        SnapshotManager2.maxCallsPerSnapshot = maxCallsPerSnapshot;
        SnapshotManager2.sessionCache.setValue(sessionCache);
        SnapshotManager2.exitCallCache.setValue(exitCallCache);
        SnapshotManager2.callStackCache.setValue(callStackCache);
        SnapshotManager2.minChildCount = minChildCount;
        SnapshotManager2.maxRetainedSnapshots = maxRetainedSnapshots;
        SnapshotManager2.maxQueueDepth = maxQueueDepth;
        SnapshotManager2.maxPendingCount = maxPendingCount;
        SnapshotManager2.maxRetainedCount = maxRetainedCount;
        SnapshotManager2.maxLocalCalls = maxLocalCalls;
        SnapshotManager2.timeoutMs = timeoutMs;
        SnapshotConfig.policyDepth = policyDepth;
        SnapshotManager2.flushOnStop = flushOnStop;
    }
}
