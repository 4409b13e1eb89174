/*
 * Records the SQL text given to a connection's statement factory against the statement that
 * factory returns. The begin hook keeps no state. The three flags at the end have the engine pass
 * the parameters and return value and call the end hook. The end hook reads the SQL from the first
 * argument and passes isPrepared() along; PrepareInterceptor overrides it to report prepared
 * statements.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * On a connection's other SQL-taking statement factories: remembers the SQL of the statement that they return.
 */
public class QueryInterceptor extends AbstractInterceptor {

    public String getName() {
        return "QueryInterceptor";
    }

    public String getDescription() {
        return "Records the SQL of created statements";
    }

    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int siteId) {
        // Nothing is recorded for a call that threw, a null statement, no arguments, or a first
        // argument that is not a String.
        if (thrown == null && returnValue != null && params != null && params.length > 0 && params[0] instanceof String) {
            JdbcInterceptors.recordEvent(returnValue, (String) params[0], isPrepared());
        }
    }

    /** @return whether the statements these methods return are prepared ones */
    protected boolean isPrepared() {
        return false;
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
