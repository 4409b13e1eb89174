package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * On a connection's prepare methods: remembers the SQL of the prepared statement that they return.
 */
public class PrepareInterceptor extends AbstractInterceptor {

    public String getName() {
        return "PrepareInterceptor";
    }

    public String getDescription() {
        return "Records the SQL of prepared statements";
    }

    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int siteId) {
        if (thrown == null && returnValue != null && params != null && params.length > 0 && params[0] instanceof String) {
            JdbcInterceptors.recordEvent(returnValue, (String) params[0], true);
        }
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}
