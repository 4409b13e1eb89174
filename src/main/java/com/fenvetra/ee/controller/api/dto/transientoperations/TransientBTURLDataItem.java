package com.fenvetra.ee.controller.api.dto.transientoperations;

/** TODO */
public class TransientBTURLDataItem {
    private String transientSessionOpId;
    private String transientSessionId;
    private long nodeId;

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public void setTransientSessionId(String transientSessionId) {
        this.transientSessionId = transientSessionId;
    }

    public void setTransientSessionOpId(String transientSessionOpId) {
        this.transientSessionOpId = transientSessionOpId;
    }
}
