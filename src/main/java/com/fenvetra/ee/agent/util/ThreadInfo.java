package com.fenvetra.ee.agent.util;

/**
 * A one-line description of a thread for the logs.
 */
public final class ThreadInfo {

    private ThreadInfo() {
    }

    public static String describe(Thread thread) {
        if (thread == null) {
            return "null";
        }
        return thread.getName() + " [id=" + thread.getId() + ", state=" + thread.getState()
                + (thread.isDaemon() ? ", daemon" : "") + ", loader=" + thread.getContextClassLoader() + "]";
    }
}
