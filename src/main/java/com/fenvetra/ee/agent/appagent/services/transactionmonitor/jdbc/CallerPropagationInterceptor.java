/*
 * At the entry of the intercepted call, drops the bind values kept for the target statement
 * through JdbcInterceptors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * On a prepared statement's clearing of its parameters: drops the bind values kept for it.
 */
public class CallerPropagationInterceptor extends AbstractInterceptor {

    public String getName() {
        return "CallerPropagationInterceptor";
    }

    public String getDescription() {
        return "Drops cleared bind values";
    }

    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int siteId) {
        // Dropped before the call runs, so a failing call still loses its kept values.
        JdbcInterceptors.recordError(target);
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int siteId) {

    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        // Nothing is needed once the call returns.
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
}
