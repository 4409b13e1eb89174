/*
 * The end hook takes the accessor's first argument as the header name and its String result as the
 * value, and adds the pair to the snapshot of the thread's current transaction. The three flags
 * below make the engine call that hook with both the parameters and the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Captures a request header that the application reads (its name the accessor's argument, its
 * value the accessor's result) into the snapshot of the running transaction.
 */
public class HeaderInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object state, int siteId) {
        // Skips calls with no String result, or whose first argument is absent or is not a String.
        if (!(returnValue instanceof String) || paramValues == null || paramValues.length == 0 || !(paramValues[0] instanceof String)) {
            return;
        }
        TransactionContext4 transaction = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
        // No current transaction, or one without a snapshot, means nothing is captured.
        SnapshotRequest snapshot = transaction == null ? null : transaction.getSnapshot();
        if (snapshot != null) {
            snapshot.addData((String) paramValues[0], (String) returnValue);
        }
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Asks the engine for parameter values; the end hook reads the first one as the header name.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public String getName() {
        return HeaderInterceptor.class.getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
