package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The measured values of one monitored object over time. Its total is the mean of the last
 * window values recorded, or the last value when the window is 0.
 */
public class ExitCallBase {

    private final String name;
    private final long[] window;
    private final AgentLogger logger;
    private int count;
    private long last;

    public ExitCallBase(String name, int windowSize, AgentLogger logger) {
        this.name = name;
        this.window = new long[Math.max(0, windowSize)];
        this.logger = logger;
    }

    public String getName() {
        return name;
    }

    public synchronized void record(long time, long value) {
        if (window.length > 0) {
            window[count % window.length] = value;
        }
        count++;
        last = value;
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(name + ": " + value + " at " + time);
        }
    }

    public synchronized long getTotal() {
        int n = Math.min(count, window.length);
        if (n == 0) {
            return last;
        }
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += window[i];
        }
        return sum / n;
    }
}
