package com.fenvetra.ee.agent.appagent.services.snapshot;

/** The snapshot counters that the snapshot engine and the call-stack samplers update. */
public interface SnapshotStatsSource {
    void incrementNumberOfCurrentSnapshots();

    void decrementNumberOfCurrentSnapshots();

    void incrementCompletedShapshots(String businessTxName, String policyName);

    void incrementDroppedCallstackSamples();

    void incrementCallstackSamplesTaken();
}
