package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;

/** TODO */
public class TopSummaryStatsItem {
    private long fromComponentId;
    private int rollupType;
    private String[] snapshotIds;
    private long startTime;
    private TransactionFlowItemIdentifier toIdentifier;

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
}
