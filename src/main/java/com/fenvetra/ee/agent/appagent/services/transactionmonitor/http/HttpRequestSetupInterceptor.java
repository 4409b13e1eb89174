package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Begins a request with no string recorded for the error rules ({@link HttpTransactionState})
 * from an earlier request of the thread.
 */
public class HttpRequestSetupInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        HttpTransactionState.clear();
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object state, int siteId) {
    }

    public String getName() {
        return HttpRequestSetupInterceptor.class.getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
