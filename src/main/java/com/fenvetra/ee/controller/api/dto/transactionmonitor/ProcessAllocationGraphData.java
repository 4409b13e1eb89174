/*
 * Wraps the process allocation graph, which stays null until it is set.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The allocation part of a process snapshot. */
public class ProcessAllocationGraphData {
    private ProcessAllocationGraph allocationGraph;

    public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
        this.allocationGraph = allocationGraph;
    }

    public ProcessAllocationGraph getAllocationGraph() {
        return allocationGraph;
    }
}
