package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * The statistics of the values an aggregator gathered: how many, their average and their standard
 * deviation (the stall detection derives a business transaction's stall threshold from them).
 */
public interface MetricStatistics {

    long getCount();

    float getAverage();

    float getStandardDeviation();
}
