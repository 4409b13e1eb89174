package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.ThreadUtils;

/**
 * The metric values that one thread gathers before it hands them to a bucket in one go.
 */
class ThreadMetricAccumulator {

    static final int CAPACITY = 32;

    final long threadId = ThreadUtils.getThreadId(Thread.currentThread());
    final long[] values = new long[CAPACITY];
    final MetricAggregator[] aggregators = new MetricAggregator[CAPACITY];
    int count;

    /** Adds the value; true when the accumulator is full and must be handed on. */
    boolean add(long value, MetricAggregator aggregator) {
        values[count] = value;
        aggregators[count] = aggregator;
        count++;
        return count == CAPACITY;
    }

    void reset() {
        count = 0;
        java.util.Arrays.fill(aggregators, null);
    }
}
