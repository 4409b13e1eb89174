package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

/**
 * Counts requests per minute: the counter of the minute a time falls in, started afresh when a
 * new minute begins.
 */
public class TimeWindowCounters {

    private static final long WINDOW_MILLIS = 60000L;

    private long windowStart = Long.MIN_VALUE;
    private ConfigurationChangeEvent window = new ConfigurationChangeEvent(0);

    public synchronized ConfigurationChangeEvent getWindow(long currentTime) {
        long start = currentTime - currentTime % WINDOW_MILLIS;
        if (start != windowStart) {
            windowStart = start;
            window = new ConfigurationChangeEvent(0);
        }
        return window;
    }

    public synchronized void reset() {
        windowStart = Long.MIN_VALUE;
        window = new ConfigurationChangeEvent(0);
    }
}
