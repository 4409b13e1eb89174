/*
 * Wraps one call graph for a transaction snapshot behind a setter and a getter; it is null until
 * set.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The data of a transaction snapshot. */
public class TransactionSnapshotData {
    private CallGraph callGraph;

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }
}
