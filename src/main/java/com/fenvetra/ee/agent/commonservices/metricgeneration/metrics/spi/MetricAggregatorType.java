package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * How the values recorded for a metric in one reporting interval are combined.
 */
public enum MetricAggregatorType {
    /** The sum of the values. */
    SUM,
    /** The average of the values, with their count, minimum and maximum. */
    AVERAGE,
    /** The average over the values and their weights. */
    ADVANCED_AVERAGE,
    /** The last value observed. */
    OBSERVATION,
    /** The last value of a counter that only grows. */
    OBSERVATION_FOREVERINCREASING
}
