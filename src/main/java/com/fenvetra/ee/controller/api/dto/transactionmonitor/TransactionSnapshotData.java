package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class TransactionSnapshotData {
    private CallGraph callGraph;

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }
}
