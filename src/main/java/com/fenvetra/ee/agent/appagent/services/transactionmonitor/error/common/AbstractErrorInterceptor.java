package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * An interceptor that reports an error at the end of the method it is bound to: it does nothing at
 * the method's begin.
 */
public abstract class AbstractErrorInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }
}
