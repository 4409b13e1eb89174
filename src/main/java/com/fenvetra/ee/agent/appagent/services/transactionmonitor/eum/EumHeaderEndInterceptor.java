/*
 * Injects the EUM header through the current request's EUM context after a configured writer
 * method has returned. The begin hook does nothing, so all of the work happens on method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Injects the EUM header into a configured page writer when the writer's method ends.
 */
public class EumHeaderEndInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                                   Throwable thrown, Object state, int siteId) {
        // This runs after the writer's own method, so the header follows whatever that call wrote.
        // The invoked object is the writer that the context writes into.
        EUMContext.current().injectHeader(invokedObject);
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
