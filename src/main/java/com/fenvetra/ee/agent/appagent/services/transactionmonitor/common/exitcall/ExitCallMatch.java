package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallKey;

/**
 * What an exit-call interceptor matched for the call it intercepts: the key that names its backend.
 */
public interface ExitCallMatch {

    /**
     * Whether the match may name the call's backend at all.
     */
    boolean isValid();

    /**
     * The key of the call's backend, or null when it cannot be named.
     */
    ExitCallKey getExitCallKey();
}
