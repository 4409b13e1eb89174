/*
 * Collects one URL seen by a live discovery session, with its time, node, transaction id and the
 * session and operation ids, through setters only. Unset numbers stay 0 and unset strings null.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/** A request URL collected by a live discovery session. */
public class TransientBTURLDataItem {
    private long timestamp;
    private String url;
    /**
     * The session and operation ids are strings here, unlike the numeric node and transaction ids.
     */
    private String transientSessionOpId;
    private String transientSessionId;
    private long nodeId;
    private long btId;

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public void setTransientSessionId(String transientSessionId) {
        this.transientSessionId = transientSessionId;
    }

    public void setTransientSessionOpId(String transientSessionOpId) {
        this.transientSessionOpId = transientSessionOpId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
