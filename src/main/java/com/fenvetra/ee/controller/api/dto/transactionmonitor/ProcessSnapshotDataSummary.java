package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class ProcessSnapshotDataSummary {
    private boolean hasDeepDiveAllocationData;
    private boolean hasDeepDiveData;
    private long snapshotRequestID;
    private String summary;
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
}
