/*
 * Immutable carrier of one interval's sum, count, minimum and maximum; IntervalAggregator.merge
 * folds it into another aggregator through addSummary, which skips a snapshot whose count is zero
 * or less.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * The values an aggregator gathered in one interval: sum, count, minimum and maximum.
 */
public final class AggregationSnapshot {
    private final long sum;
    private final long count;
    private final long min;
    private final long max;

    public AggregationSnapshot(long sum, long count, long min, long max) {
        this.sum = sum;
        this.count = count;
        this.min = min;
        this.max = max;
    }

    public long getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }
}
