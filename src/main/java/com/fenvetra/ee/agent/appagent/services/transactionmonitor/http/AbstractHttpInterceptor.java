package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the HTTP client interceptors: the subclass names the endpoint of the outgoing call, this
 * class makes the HTTP exit call from it, and the subclass adds the correlation header in
 * {@link #captureEntry}.
 */
public abstract class AbstractHttpInterceptor extends ExitCallInterceptor {

    /** The endpoint of the intercepted call, or null when it is not an HTTP call to track. */
    protected abstract HttpIdentity createEndpoint(Object invokedObject, String invokedClassName,
                                                   String invokedMethodName, Object[] params);

    /** Whether this interceptor can run in this container at all. */
    protected boolean isSupported() {
        return true;
    }

    /** Whether the correlation header is added to the outgoing request. */
    protected boolean isEnabled() {
        return true;
    }

    /** Whether a pending exit call is resolved to a backend by this interceptor. */
    protected boolean acceptsExitCall(ExitCall exitCall) {
        return true;
    }

    /** Whether the backend is resolved only when the call returns. */
    protected boolean isDeferred() {
        return false;
    }

    /** Whether the intercepted client sends its request on another thread. */
    protected boolean isAsyncCapable() {
        return false;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 txMonTC, ExitCallInterceptor aThis, Object invokedObject,
                                           String invokedClassName, String invokedMethodName, Object[] invokedMethodParams,
                                           int invocationId) {
        if (!isSupported()) {
            return null;
        }
        HttpIdentity identity = createEndpoint(invokedObject, invokedClassName, invokedMethodName, invokedMethodParams);
        return identity == null ? null : new EndUserMonitoringDelegate(this, identity);
    }

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCallState) {
        return acceptsExitCall(exitCallState);
    }

    @Override
    protected boolean shouldDeferExit(ExitCall exitCallState) {
        return isDeferred();
    }

    @Override
    protected ExitCallResult createHandler(Object invokedObject, String invokedClassName, String invokedMethodName,
                                           Object[] invokedMethodParams, Throwable invokedMethodThrew,
                                           Object invokedMethodReturn, ExecutionContext txc, ExitCall exitCallState) {
        return ProbeUtil.getDefaultResult();
    }

    @Override
    protected boolean shouldCaptureEntry(int invocationId) {
        return isSupported() && isEnabled();
    }

    @Override
    protected boolean shouldCaptureExit(int invocationId) {
        return false;
    }

    @Override
    protected void captureExit(ExitCall exitCallState, Object invokedObject, String invokedClassName,
                               String invokedMethodName, Object[] methodParams, Throwable invokedMethodThrew,
                               Object invokedMethodReturn, SnapshotExitCall snapshotExitCall) {
        if (exitCallState instanceof EndUserMonitoringDelegate) {
            snapshotExitCall.setDetailString(((EndUserMonitoringDelegate) exitCallState).getHttpIdentity().getIdentity());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
