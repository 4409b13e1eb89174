/*
 * Groups the parts of one process snapshot so they travel together: the allocation graph data, the
 * call-graph data, a summary, transaction properties as name-value pairs and the business
 * transactions that ran. Each setter stores the reference it is given, so an array or object the
 * caller changes afterwards also changes here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/** A process snapshot of a language agent: its summary, call graph and allocation graph. */
public class ProcessSnapshotData {
    private ProcessAllocationGraphData allocationData;
    private ProcessCallGraphData snapshotData;
    private ProcessSnapshotDataSummary processSnapshotDataSummary;
    private NameValuePair[] transactionProperties;

    public ProcessAllocationGraphData getAllocationData() {
        return allocationData;
    }

    public void setAllocationData(ProcessAllocationGraphData allocationData) {
        this.allocationData = allocationData;
    }

    public ProcessCallGraphData getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(ProcessCallGraphData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public void setProcessSnapshotDataSummary(ProcessSnapshotDataSummary processSnapshotDataSummary) {
        this.processSnapshotDataSummary = processSnapshotDataSummary;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    /**
     * Stays null until setBtCalls is called, and the array is kept by reference rather than
     * copied.
     */
    private ProcessSnapshotBTCall[] btCalls;

    public void setBtCalls(ProcessSnapshotBTCall[] btCalls) {
        this.btCalls = btCalls;
    }
}
