/*
 * Four volatile switches for service endpoint handling, each true until a setter clears it, so a
 * write from the property handling on one thread is seen by readers on other threads without
 * locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The service endpoint switches of the transaction monitor, as the agent's service properties set them.
 */
public class TransactionMonitorEndpointSettings {

    private volatile boolean enabled = true;
    private volatile boolean detectionEnabled = true;
    private volatile boolean reportingEnabled = true;
    private volatile boolean snapshotEnabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the same field as isEnabled, so the two never disagree and setEnabled controls both.
     */
    public boolean isActive() {
        return enabled;
    }

    public boolean isDetectionEnabled() {
        return detectionEnabled;
    }

    public void setDetectionEnabled(boolean detectionEnabled) {
        this.detectionEnabled = detectionEnabled;
    }

    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public void setReportingEnabled(boolean reportingEnabled) {
        this.reportingEnabled = reportingEnabled;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }
}
