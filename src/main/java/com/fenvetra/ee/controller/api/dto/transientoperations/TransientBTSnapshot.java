/*
 * Collects one captured request through setters: host, URL, time, node, operation id, the
 * transaction's id and name, and its HTTP parameters, headers and cookies as name-to-value maps.
 * Unset numbers stay 0 and unset references null.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.util.Map;

/** A request captured by a live business-transaction discovery session. */
public class TransientBTSnapshot {
    private String host;
    private long timestamp;
    private String url;
    private long nodeID;
    private String opID;
    /**
     * Each of the three maps holds one value per name, so a repeated parameter, header or cookie
     * keeps a single value.
     */
    private Map<String, String> httpParams;
    private Map<String, String> httpHeaders;
    private Map<String, String> cookies;
    private long btID;
    private String btName;

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    /**
     * Stores the map passed in, not a copy, so later changes to that map show in the snapshot.
     */
    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public void setHttpParams(Map<String, String> httpParams) {
        this.httpParams = httpParams;
    }

    public void setOpID(String opID) {
        this.opID = opID;
    }

    public void setNodeID(long nodeID) {
        this.nodeID = nodeID;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
