/*
 * Holds one row of top exit-call statistics: total, minimum and maximum time, a count, the detail
 * string, the calling component, a rollup type, an exit type string, snapshot ids, a start time
 * and the destination identifier. Every member is a setter that stores its argument, so no value
 * is derived from another, and total time and count are set separately.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;

/** One row of the top exit-call statistics of a period. */
public class TopSummaryStatsItem {
    private long totalTime;
    private long minTime;
    private long maxTime;
    private String detailString;
    private long count;
    private long fromComponentId;
    /**
     * An int code stored as given, with no range check.
     */
    private int rollupType;
    private String type;
    /**
     * Kept by reference, and a null array stays null.
     */
    private String[] snapshotIds;
    private long startTime;
    private TransactionFlowItemIdentifier toIdentifier;

    public void setType(String type) {
        this.type = type;
    }

    public void setRollupType(int rollupType) {
        this.rollupType = rollupType;
    }

    public void setSnapshotIds(String[] snapshotIds) {
        this.snapshotIds = snapshotIds;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setToIdentifier(TransactionFlowItemIdentifier toIdentifier) {
        this.toIdentifier = toIdentifier;
    }

    public void setFromComponentId(long fromComponentId) {
        this.fromComponentId = fromComponentId;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
