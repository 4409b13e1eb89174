package com.fenvetra.ee.agent.util;

/**
 * Keeps the count, sum, minimum and maximum of the values recorded, for a debug summary.
 */
public class MetricRecorder {

    private long count;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    public synchronized void record(long value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    @Override
    public synchronized String toString() {
        return count == 0 ? "count=0" : "count=" + count + " min=" + min + " max=" + max + " mean=" + (sum / count);
    }
}
