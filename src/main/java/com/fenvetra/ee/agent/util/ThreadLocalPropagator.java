/*
 * Must run on the child thread, because set stores the value for the current thread. For each
 * holder it copies the parent's value and skips nulls, so the child keeps its own value where the
 * parent has none.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Hands a parent thread's values on to the current (child) thread.
 */
public final class ThreadLocalPropagator {

    private ThreadLocalPropagator() {
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void propagate(Thread parent, Logger logger, ThreadLocalHolder[] holders) {
        for (ThreadLocalHolder holder : holders) {
            Object value = holder.getFor(parent);
            if (value != null) {
                holder.set(value);
                if (logger.isTraceEnabled()) {
                    logger.trace("Inherited " + value + " from thread " + parent);
                }
            }
        }
    }
}
