/*
 * Exposes snapshot settings and counters as an MBean interface. Apart from setDetailMode and
 * resetCounts every member is a getter, and the per-transaction and per-policy completion counts
 * come back as single strings.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/** The snapshot settings and counters that the agent shows as an MBean. */
public interface SnapshotInfoProviderMBean {
    void setDetailMode(boolean detailMode);

    boolean isDetailMode();

    boolean isShowRawSQL();

    int getMinDurationForJDBCCallSample();

    int getMinDurationForJDBCResultSetIterationSample();

    int getMinDurationForCustomActivityHandOffCallSample();

    boolean isShouldOptimizeCustomActivityHandOffCallForSampling();

    int getNumberOfShapshotsCurrentlyRunning();

    int getNumberOfSnapshotsCompleted();

    int getNumberOfDroppedCallstackSamples();

    int getNumberOfCallstackSamplesTaken();

    String getNumberOfSnapshotsCompletedByTransaction();

    String getNumberOfSnapshotsCompletedByPolicy();

    void resetCounts();
}
