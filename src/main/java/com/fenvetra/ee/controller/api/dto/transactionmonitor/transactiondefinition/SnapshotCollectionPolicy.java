package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class SnapshotCollectionPolicy {
    private String automaticErrorVolumePercentageThreshold;
    private String automaticSlowVolumePercentageThreshold;
    private String maxAttemptsForOutliersOnSLAViolation;
    private String nthOccurance;
    private int numberOfSnapshotsToCollectOnSLAViolation;
    private int onSLAViolationSnapshotCollectionDurationInMinutes;
    private boolean collectOutliersOnlyOnSLAViolation;
    private boolean collectSnapshotOnSLAViolationEnabled;
    private boolean occuranceSnapshotCollectionEnabled;
    private boolean onWarningThresholdViolation;

    public String getAutomaticErrorVolumePercentageThreshold() {
        return automaticErrorVolumePercentageThreshold;
    }

    public String getAutomaticSlowVolumePercentageThreshold() {
        return automaticSlowVolumePercentageThreshold;
    }

    public String getMaxAttemptsForOutliersOnSLAViolation() {
        return maxAttemptsForOutliersOnSLAViolation;
    }

    public String getNthOccurance() {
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
