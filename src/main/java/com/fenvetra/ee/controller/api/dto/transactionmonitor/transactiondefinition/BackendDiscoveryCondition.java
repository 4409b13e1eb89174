package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** A condition on an identity property of a backend. */
public class BackendDiscoveryCondition {
    private String identityName;
    private StringMatch match;

    public String getIdentityName() {
        return identityName;
    }

    public StringMatch getMatch() {
        return match;
    }
}
