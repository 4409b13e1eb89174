package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;

/**
 * Names and identifies an exit call once the intercepted method has returned.
 */
public interface ExitCallResult {

    public void onExitCall(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params,
                           Throwable thrown, Object result, ExecutionContext context, ExitCall exitCall);
}
