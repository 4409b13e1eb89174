package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;

/**
 * The result handler of the queue and notification exit calls: they are named when they start, so
 * nothing is left to resolve when the call returns.
 */
final class NullResultFactory {
    private static final ExitCallResult NULL_RESULT = new ExitCallResult() {
        public void onExitCall(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params,
                               Throwable thrown, Object result, ExecutionContext context, ExitCall exitCall) {
        }
    };

    private NullResultFactory() {
    }

    static ExitCallResult getNullResult() {
        return NULL_RESULT;
    }
}
