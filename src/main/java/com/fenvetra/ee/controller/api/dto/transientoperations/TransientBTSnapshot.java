package com.fenvetra.ee.controller.api.dto.transientoperations;

/** TODO */
public class TransientBTSnapshot {
    private long btID;
    private String btName;

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    // OTHERS: [('setCookies', 'HashMap<String,String>'), ('setHttpHeaders', 'HashMap<String,String>'), ('setHttpParams', 'HashMap<String,String>')]
}
