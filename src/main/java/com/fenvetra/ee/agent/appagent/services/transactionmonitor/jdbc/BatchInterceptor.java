/*
 * Runs only at the entry of addBatch and feeds the statement's batch through JdbcInterceptors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * On addBatch: adds the SQL that is given, or else the prepared statement's SQL and its current bind values, to the statement's batch.
 */
public class BatchInterceptor extends AbstractInterceptor {

    public String getName() {
        return "BatchInterceptor";
    }

    public String getDescription() {
        return "Records statement batches";
    }

    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int siteId) {
        // addBatch(String) carries its own SQL, which is added as is; the no-argument form adds
        // the prepared statement's kept SQL and current bind values.
        if (params != null && params.length > 0 && params[0] instanceof String) {
            JdbcInterceptors.recordNamed(target, (String) params[0]);
        } else {
            JdbcInterceptors.recordStart(target);
        }
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int siteId) {

    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * No end callback, because the batch is recorded before the call runs, whatever its outcome.
     */
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
}
