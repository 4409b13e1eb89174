package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * The interceptor that {@link MonitorBootstrap} binds to the one-argument method of its native rule (class and
 * method named by its hidden strings). No line of the agent shows what it does with the call, so it
 * keeps no state and changes nothing: it is the plain binding that lets the rule be applied.
 */
public class SingleArgumentInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int siteId) {
    }

    public String getName() {
        return SingleArgumentInterceptor.class.getName();
    }

    public String getDescription() {
        return getName();
    }
}
