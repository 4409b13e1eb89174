/*
 * Collects one discovered business transaction's id, discovery time, load, name and type through
 * setters alone. Fields that are never set stay 0 for the numbers and null for the strings.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/** A business transaction found by a live discovery session. */
public class TransientBTInfo {
    private long btID;
    private long discoverTimestamp;
    private int load;
    private String name;
    private String type;

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public void setDiscoverTimestamp(long discoverTimestamp) {
        this.discoverTimestamp = discoverTimestamp;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
