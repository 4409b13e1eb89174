package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests that are being monitored at this moment, across all threads.
 */
public final class ActivityMonitor {

    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private ActivityMonitor() {
    }

    public static void enter() {
        ACTIVE.incrementAndGet();
    }

    public static void exit() {
        ACTIVE.decrementAndGet();
    }
}
