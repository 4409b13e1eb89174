/*
 * Holds one immutable snapshot of a metric's five readings, all longs set once in the constructor
 * and shown together by toString.
 */
package com.fenvetra.ee.controller.api.dto;

/** One reported value of a metric: sum, count, minimum, maximum and current. */
public class RawMetricValue {
    private final long sum;
    private final long count;
    private final long min;
    private final long max;
    private final long current;

    public RawMetricValue(long sum, long count, long min, long max, long current) {
        this.sum = sum;
        this.count = count;
        this.min = min;
        this.max = max;
        this.current = current;
    }

    @Override
    public String toString() {
        // The current value leads and the rest follow in brackets, e.g. current 7, sum 20, count
        // 4, min 2, max 9 gives "7 (sum 20 count 4 min 2 max 9)".
        return current + " (sum " + sum + " count " + count + " min " + min + " max " + max + ")";
    }
}
