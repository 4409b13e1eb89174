package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class BackendDiscoveryCondition {
    private int identityName;
    private String match;

    public int getIdentityName() {
        return identityName;
    }

    public String getMatch() {
        return match;
    }
}
