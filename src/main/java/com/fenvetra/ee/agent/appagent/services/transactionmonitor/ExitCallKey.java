package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * A rule of the backend identity: which of a backend's properties name it, and how.
 */
public interface ExitCallKey {

    public NameValuePair[] getNamingActions();

    public NameValuePair[] getNamingOptions();

    public boolean isEnabled();
}
