package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes the transaction monitor's enabled state for the exit-call registry: once monitoring is
 * disabled, the exit calls still waiting for their backend to be resolved are dropped.
 */
public class JmsReflectionUtil implements Observer {

    private final BoundedMap<ExitCallInfo, String> pendingExitCalls;

    public JmsReflectionUtil(BoundedMap<ExitCallInfo, String> pendingExitCalls) {
        this.pendingExitCalls = pendingExitCalls;
    }

    public void update(Observable source, Object enabled) {
        if (Boolean.FALSE.equals(enabled)) {
            pendingExitCalls.clear();
        }
    }
}
