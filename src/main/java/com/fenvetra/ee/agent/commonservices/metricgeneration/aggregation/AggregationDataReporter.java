package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Hands values to their aggregators off the thread that measured them, before each report.
 */
public interface AggregationDataReporter {

    void enqueue(long metricValue, MetricAggregator metricAggregator);

    void onTick();
}
