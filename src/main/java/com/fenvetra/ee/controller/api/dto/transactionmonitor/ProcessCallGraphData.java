package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The call-graph part of a process snapshot. */
public class ProcessCallGraphData {
    private ProcessCallGraph callGraph;

    public ProcessCallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(ProcessCallGraph callGraph) {
        this.callGraph = callGraph;
    }
}
