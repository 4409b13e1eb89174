package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Gathers the values of one metric over a reporting interval and hands them on as a raw value.
 */
public interface MetricAggregator extends MetricGauge {

    RawMetricValue getRawValue();

    boolean isValid();

    void reset();

    void addSample(long sampleValue);

    void addSample(long sampleValue, boolean resetOnOverflow);

    void addSummary(long sum, long count, long min, long max);

    void recordValue(long sampleValue);

    long getSum();

    void clear();

    MetricAggregatorType getAggregatorType();

    void merge(AggregationSnapshot snapshot);

    default void aggregate(long sampleValue) {
        addSample(sampleValue);
    }

    default void add(long sampleValue) {
        addSample(sampleValue);
    }

    default void record(long sampleValue) {
        addSample(sampleValue);
    }

    default void report(long sampleValue) {
        addSample(sampleValue);
    }

    default void record(long sampleValue, boolean resetOnOverflow) {
        addSample(sampleValue, resetOnOverflow);
    }

    default void add(long sampleValue, boolean resetOnOverflow) {
        addSample(sampleValue, resetOnOverflow);
    }

    /**
     * Ends the values that one request adds: each sample is applied as it is added, so none is left
     * waiting.
     */
    default void commit() {
    }
}
