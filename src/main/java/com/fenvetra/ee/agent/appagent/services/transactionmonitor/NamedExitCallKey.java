package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

/**
 * A backend identity rule that names the backend by the name of its identity option.
 */
public class NamedExitCallKey extends ConfiguredExitCallKey {

    public NamedExitCallKey(BackendIdentityOption identityOption) {
        super(identityOption);
    }
}
