package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A data item of a transaction's snapshot: when its data was collected, and when the configuration
 * that it was collected under came into force.
 */
public class TimedRecord {

    private final long collectedAt;
    private final long configAppliedAt;

    public TimedRecord(long collectedAt, long configAppliedAt) {
        this.collectedAt = collectedAt;
        this.configAppliedAt = configAppliedAt;
    }
}
