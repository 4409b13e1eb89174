package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The controller's request for a process snapshot of a node. */
public class ProcessSnapshotNodeRequest {
    private long id;
    private long timestamp;

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
