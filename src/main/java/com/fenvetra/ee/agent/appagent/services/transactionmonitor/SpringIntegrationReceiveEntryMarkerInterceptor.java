package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Marks the configured methods that enclose a Spring Integration receive: while one runs on a thread,
 * {@link SpringIntegrationReceiveInterceptor} tracks the messages that thread receives.
 */
public class SpringIntegrationReceiveEntryMarkerInterceptor extends AbstractInterceptor {
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /** Whether this thread runs inside a marked method. */
    static boolean isInside() {
        return depth.get()[0] > 0;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        depth.get()[0]++;
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int siteId) {
        int[] count = depth.get();
        if (count[0] > 0) {
            count[0]--;
        }
    }

    public String getName() {
        return SpringIntegrationReceiveEntryMarkerInterceptor.class.getName();
    }

    public String getDescription() {
        return getName();
    }
}
