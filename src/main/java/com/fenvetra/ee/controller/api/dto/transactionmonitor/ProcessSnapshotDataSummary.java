/*
 * Holds the descriptive fields of a process snapshot: request and application identifiers, start
 * times, two deep-dive flags, a summary text and the time taken. Every member is a setter that
 * stores its argument unchanged, so unset numbers stay 0, flags false and strings null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The summary of a process snapshot of a language agent. */
public class ProcessSnapshotDataSummary {
    /**
     * The local and server start times are separate fields and neither is derived from the other,
     * so a caller that has both must set each.
     */
    private long localStartTime;
    private long serverStartTime;
    private String requestGUID;
    private long applicationId;
    private long applicationComponentNodeId;
    private long applicationComponentId;
    private boolean hasDeepDiveAllocationData;
    private boolean hasDeepDiveData;
    private long snapshotRequestID;
    private String summary;
    /**
     * An int, unlike the long start times and identifiers, so a duration above Integer.MAX_VALUE
     * milliseconds cannot be held.
     */
    private int timeTakenInMilliSecs;

    public void setHasDeepDiveAllocationData(boolean hasDeepDiveAllocationData) {
        this.hasDeepDiveAllocationData = hasDeepDiveAllocationData;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public void setSnapshotRequestID(long snapshotRequestID) {
        this.snapshotRequestID = snapshotRequestID;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }
}
