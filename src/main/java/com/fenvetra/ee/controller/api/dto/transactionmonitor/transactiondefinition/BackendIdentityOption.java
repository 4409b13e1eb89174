package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/** TODO */
public class BackendIdentityOption {
    private int name;
    private NameValuePair[] namingActions;
    private NameValuePair[] namingOptions;
    private boolean enabled;

    public int getName() {
        return name;
    }

    public NameValuePair[] getNamingActions() {
        return namingActions;
    }

    public NameValuePair[] getNamingOptions() {
        return namingOptions;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
