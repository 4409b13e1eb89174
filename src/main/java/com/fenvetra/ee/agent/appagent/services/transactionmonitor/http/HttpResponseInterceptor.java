/*
 * Takes the integer that an intercepted response method returns as the response's HTTP status. It
 * reports that status, with the response object and a request tracker, to the error detector of
 * the current request context, then clears the detector's error flag. The two flags below make the
 * engine call the end hook and pass it the return value; the begin hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DefaultRequestTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletContextInterceptor;

/**
 * Reports the HTTP status that the intercepted method of a response returns to the response error
 * detector, as the status setter's interceptor reports the status that it is given.
 */
public class HttpResponseInterceptor extends AbstractInterceptor {
    /**
     * One tracker per interceptor instance, handed to every report it makes.
     */
    private final RequestTracker tracker = new DefaultRequestTracker();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object state, int siteId) {
        // Null or non-Integer return values are skipped; an int result arrives boxed as Integer.
        if (returnValue instanceof Integer) {
            HttpResponseErrorDetector detector = ServletContextInterceptor.getRequestContext();
            detector.reportResponseStatus(((Integer) returnValue).intValue(), invokedObject, tracker);
            detector.clearErrorFlag();
        }
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public String getName() {
        return HttpResponseInterceptor.class.getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
