package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Drops what the agent holds for a thread that is unbound or gone: its values in the given
 * holders and its slots in the per-thread arrays.
 */
public final class ThreadScopeCleaner {

    private ThreadScopeCleaner() {
    }

    public static void cleanup(Thread thread, Logger logger, ThreadScoped[] scopes) {
        for (ThreadScoped scope : scopes) {
            if (scope != null) {
                scope.removeFor(thread);
            }
        }
        ThreadArrayRegistry.getInstance().release(thread);
        if (logger.isDebugEnabled()) {
            logger.debug("Released the state of thread " + thread);
        }
    }
}
