package com.fenvetra.ee.controller.api.dto.transientoperations;

/** TODO */
public class TransientBTURLDataItem {
    private long nodeId;

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }
}
