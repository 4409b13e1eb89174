package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregatorSet;

/**
 * The calls that a transaction made to one metric view, kept with the transaction until it
 * flushes them into the view's aggregators: their count, total time and failures, and whether
 * they were asynchronous.
 */
public class AbstractCachedInfo {

    private final MetricAggregatorSet aggregatorSet;
    private final boolean async;
    private int count;
    private int errorCount;
    private long totalTime;

    public AbstractCachedInfo(MetricAggregatorSet aggregatorSet, boolean async) {
        this.aggregatorSet = aggregatorSet;
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * Records one call of that duration, and whether it failed.
     */
    public void record(long value, boolean failed) {
        count++;
        totalTime += value;
        if (failed) {
            errorCount++;
        }
    }

    /**
     * Hands the calls recorded so far to the view's aggregators, as one timing of their average
     * duration, and starts over.
     */
    public void flush() {
        if (count > 0 && aggregatorSet != null) {
            aggregatorSet.record(true, totalTime / count, count, errorCount, !async, 0L, 0L);
        }
        count = 0;
        errorCount = 0;
        totalTime = 0L;
    }
}
