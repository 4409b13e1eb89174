/*
 * Adapts a BackendIdentityOption to ExitCallKey by forwarding each getter to it unchanged, so the
 * identity rule behaves exactly as the option configures it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * A backend identity rule that keeps the identifying value as the backend's configuration gives it.
 */
public class ConfiguredExitCallKey implements ExitCallKey {

    private final BackendIdentityOption identityOption;

    /**
     * The option must not be null, because every getter dereferences it.
     */
    public ConfiguredExitCallKey(BackendIdentityOption identityOption) {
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
