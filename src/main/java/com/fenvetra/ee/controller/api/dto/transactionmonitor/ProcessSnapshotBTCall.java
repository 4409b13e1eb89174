package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** A business transaction that ran in a process while its snapshot was taken: its id, request and calls. */
public class ProcessSnapshotBTCall {
    private final long businessTransactionId;
    private final long requestId;
    private final int count;

    public ProcessSnapshotBTCall(long businessTransactionId, long requestId, int count) {
        this.businessTransactionId = businessTransactionId;
        this.requestId = requestId;
        this.count = count;
    }
}
