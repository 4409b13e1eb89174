package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class ProcessAllocationGraphData {
    private ProcessAllocationGraph allocationGraph;

    public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
        this.allocationGraph = allocationGraph;
    }

    public ProcessAllocationGraph getAllocationGraph() {
        return allocationGraph;
    }
}
