/*
 * Declares the begin and end callbacks that a subclass implements, plus tracked variants that
 * forward to them without changes. Overriding begin and end therefore covers calls made under
 * either name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * An interceptor bound to the boot-side dispatcher under its own slot, whose begin and end take the
 * dispatcher's arguments as they are.
 */
public abstract class AFastMethodInterceptor extends AMethodInterceptor {

    public abstract Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId);

    public abstract void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName,
                                     Object[] paramValues, Throwable thrown, Object state, int siteId);

    /**
     * Passes all five arguments unchanged and returns whatever onMethodBegin returns.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return onMethodBegin(invokedObject, className, methodName, paramValues, siteId);
    }

    /**
     * Forwards all eight arguments, the thrown throwable and state among them, in the same order.
     */
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object state, int siteId) {
        onMethodEnd(invokedObject, returnValue, className, methodName, paramValues, thrown, state, siteId);
    }
}
