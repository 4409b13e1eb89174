package com.fenvetra.ee.util.javaspecific;

/**
 * The interval of a periodic task, kept so that a change of the setting reschedules it.
 */
public class Clock {

    private volatile long interval;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
