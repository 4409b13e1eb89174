package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * A backend identity rule that names the backend by the name of its identity option.
 */
public class NamedExitCallKey implements ExitCallKey {

    private final BackendIdentityOption identityOption;

    public NamedExitCallKey(BackendIdentityOption identityOption) {
        this.identityOption = identityOption;
    }

    public String getName() {
        return identityOption.getName();
    }

    public NameValuePair[] getNamingActions() {
        return identityOption.getNamingActions();
    }

    public NameValuePair[] getNamingOptions() {
        return identityOption.getNamingOptions();
    }

    public boolean isEnabled() {
        return identityOption.isEnabled();
    }
}
