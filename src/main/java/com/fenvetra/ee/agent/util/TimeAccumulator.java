package com.fenvetra.ee.agent.util;

/**
 * Sums the times spent in one part of a transaction.
 */
public class TimeAccumulator {

    private long total;
    private int count;

    public synchronized void add(long time) {
        total += time;
        count++;
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized int getCount() {
        return count;
    }
}
