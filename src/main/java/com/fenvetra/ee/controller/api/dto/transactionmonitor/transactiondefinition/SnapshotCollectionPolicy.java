/*
 * Carries snapshot collection settings as read-only data: percentage thresholds for automatic
 * collection on errors and on slow requests, an every-nth-request setting, and the counts,
 * duration and outlier options used on SLA violation. Only getters are defined, so inside this
 * class every field keeps its Java default of 0 or false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** When snapshots are collected: on SLA violation, every nth request, on outliers. */
public class SnapshotCollectionPolicy {
    private int automaticErrorVolumePercentageThreshold;
    private int automaticSlowVolumePercentageThreshold;
    private int maxAttemptsForOutliersOnSLAViolation;
    /**
     * The nth-request interval is a plain int with no check here; a value of 0 or below is passed
     * on unchanged.
     */
    private int nthOccurance;
    private int numberOfSnapshotsToCollectOnSLAViolation;
    /**
     * Measured in minutes, as its name says; it is stored as an int with no bound applied here.
     */
    private int onSLAViolationSnapshotCollectionDurationInMinutes;
    private boolean collectOutliersOnlyOnSLAViolation;
    private boolean collectSnapshotOnSLAViolationEnabled;
    private boolean occuranceSnapshotCollectionEnabled;
    private boolean onWarningThresholdViolation;

    public int getAutomaticErrorVolumePercentageThreshold() {
        return automaticErrorVolumePercentageThreshold;
    }

    public int getAutomaticSlowVolumePercentageThreshold() {
        return automaticSlowVolumePercentageThreshold;
    }

    public int getMaxAttemptsForOutliersOnSLAViolation() {
        return maxAttemptsForOutliersOnSLAViolation;
    }

    public int getNthOccurance() {
        return nthOccurance;
    }

    public int getNumberOfSnapshotsToCollectOnSLAViolation() {
        return numberOfSnapshotsToCollectOnSLAViolation;
    }

    public int getOnSLAViolationSnapshotCollectionDurationInMinutes() {
        return onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public boolean isCollectOutliersOnlyOnSLAViolation() {
        return collectOutliersOnlyOnSLAViolation;
    }

    public boolean isCollectSnapshotOnSLAViolationEnabled() {
        return collectSnapshotOnSLAViolationEnabled;
    }

    public boolean isOccuranceSnapshotCollectionEnabled() {
        return occuranceSnapshotCollectionEnabled;
    }

    public boolean isOnWarningThresholdViolation() {
        return onWarningThresholdViolation;
    }
}
