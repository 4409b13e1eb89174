package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;

/**
 * Names the backend of one exit call once its method has run: it makes the exit call's identity.
 */
public interface ExitCallHandler {

    /**
     * The identity of the backend the call went to, or null when it cannot be named.
     */
    ExitCallInfo createExitCallInfo();
}
