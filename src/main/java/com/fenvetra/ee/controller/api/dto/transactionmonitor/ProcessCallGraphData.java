package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class ProcessCallGraphData {
    private ProcessCallGraph callGraph;

    public ProcessCallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(ProcessCallGraph callGraph) {
        this.callGraph = callGraph;
    }
}
