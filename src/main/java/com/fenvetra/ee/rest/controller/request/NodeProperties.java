package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * The node properties set on the controller, as of a timestamp; the agent sends the timestamp of
 * the properties it has (-1 for all) and gets the newer ones back.
 */
public class NodeProperties {
    private final long timestamp;
    private NameValuePair[] nameValuePairs;

    public NodeProperties(long timestamp, NameValuePair[] nameValuePairs) {
        this.timestamp = timestamp;
        this.nameValuePairs = nameValuePairs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public NameValuePair[] getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(NameValuePair[] nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }
}
