/*
 * Clears the current thread's recorded error-rule string when the intercepted request-completion
 * method ends, so the next request served on the same thread does not see it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Drops the string that the request recorded for the error rules ({@link HttpTransactionState})
 * when the request completes.
 */
public class HttpRequestCompleteInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object state, int siteId) {
        HttpTransactionState.clear();
    }

    /**
     * Returning true asks the engine to call onMethodEndTracked, where the clearing happens; the
     * begin hook does nothing and returns null.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public String getName() {
        return HttpRequestCompleteInterceptor.class.getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
