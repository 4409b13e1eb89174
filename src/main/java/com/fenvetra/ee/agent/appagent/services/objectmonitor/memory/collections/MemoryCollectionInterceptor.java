package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the collection-capture interceptors: at each instrumented call it hands the invoked object, its class,
 * the method and the engine's site id to onMethodCall, which by default records the object as a captured
 * collection; nothing is done at the end of the call.
 */
public abstract class MemoryCollectionInterceptor extends AFastMethodInterceptor {
    private final AtomicLong targetCalls = new AtomicLong();

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return onMethodCall(invokedObject, className, methodName, paramValues, siteId);
    }

    public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object state, int siteId) {
    }

    protected Object onMethodCall(Object obj, String desc, String name, Object[] args, int lineNumber) {
        if (obj != null) {
            CollectionsControl.recordObject(obj);
        }
        return null;
    }

    /** Notes a call of the interceptor's target method. */
    protected void handleTargetMethod() {
        targetCalls.incrementAndGet();
    }
}
