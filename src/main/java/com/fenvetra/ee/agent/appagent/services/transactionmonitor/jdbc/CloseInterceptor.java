/*
 * Waits for the close call to return, then tells JdbcInterceptors to forget the target object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * On close: forgets all that is kept for the closed JDBC object.
 */
public class CloseInterceptor extends AbstractInterceptor {

    public String getName() {
        return "CloseInterceptor";
    }

    public String getDescription() {
        return "Forgets closed JDBC objects";
    }

    /**
     * Nothing happens at entry; the work is in onMethodEndTracked.
     */
    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int siteId) {
        // Runs after close, even when close threw, since onMethodEndTracked gets the thrown value
        // too; false is passed as the prepared flag.
        JdbcInterceptors.recordFlag(target, false);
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
