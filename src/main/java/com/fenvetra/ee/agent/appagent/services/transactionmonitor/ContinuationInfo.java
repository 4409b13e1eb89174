package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * What a transaction hands to an object that it forks a thread with: the {@link ForkTraceContext} that the forked
 * run continues, and the headers and state that a later fork of the same object takes over.
 */
public class ContinuationInfo extends ForkTraceContext {
    private Object headers;
    private Object state;

    /** The entry is the business transaction the fork runs under; the continued transaction is named by its header. */
    public ContinuationInfo(String transactionToken, TransactionContext entry, SnapshotExitCall exitCall) {
        super(transactionToken, exitCall);
    }

    public void setExitCall(SnapshotExitCall exitCall) {
        setTrackedHandle(exitCall);
    }

    public Object getHeaders() {
        return headers;
    }

    public void setHeaders(Object headers) {
        this.headers = headers;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
