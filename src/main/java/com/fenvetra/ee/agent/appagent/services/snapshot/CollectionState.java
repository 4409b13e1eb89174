/*
 * Holds the limits of one diagnostic session: four values fixed at construction and, set later, a
 * per-interval snapshot count, an error-snapshot cap and two filter flags.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The parameters of a diagnostic session of one business transaction: how many snapshots,
 * for how long, and the slow and error percentages that open it.
 */
public class CollectionState {

    private final int maxSnapshots;
    private final int durationMinutes;
    private final int slowThreshold;
    private final int errorThreshold;
    /**
     * Starts equal to maxSnapshots, so getMaxRecentSnapshots reports the session total until
     * setSnapshotCount narrows it; for example, built with 10 it returns 10 until it is set to 2.
     */
    private int snapshotCount;
    /**
     * Defaults to 0, so getMaxErrorSnapshots returns 0 until setMaxOutlierAttempts is called.
     */
    private int maxOutlierAttempts;
    private boolean outliersOnly;
    private boolean criticalViolationsOnly;

    public CollectionState(int maxSnapshots, int durationMinutes, int slowThreshold, int errorThreshold) {
        this.maxSnapshots = maxSnapshots;
        this.durationMinutes = durationMinutes;
        this.slowThreshold = slowThreshold;
        this.errorThreshold = errorThreshold;
        this.snapshotCount = maxSnapshots;
    }

    public int getMaxSnapshots() {
        return maxSnapshots;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getSlowThreshold() {
        return slowThreshold;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    /** Snapshots of the session within one collection interval. */
    public int getMaxRecentSnapshots() {
        return snapshotCount;
    }

    /**
     * Returns the same value as getMaxSnapshots.
     */
    public int getMaxTotalSnapshots() {
        return maxSnapshots;
    }

    public int getMaxErrorSnapshots() {
        return maxOutlierAttempts;
    }

    public void setSnapshotCount(int snapshotCount) {
        this.snapshotCount = snapshotCount;
    }

    public void setMaxOutlierAttempts(int maxOutlierAttempts) {
        this.maxOutlierAttempts = maxOutlierAttempts;
    }

    public void setOutliersOnly(boolean outliersOnly) {
        this.outliersOnly = outliersOnly;
    }

    public void setCriticalViolationsOnly(boolean criticalViolationsOnly) {
        this.criticalViolationsOnly = criticalViolationsOnly;
    }
}
