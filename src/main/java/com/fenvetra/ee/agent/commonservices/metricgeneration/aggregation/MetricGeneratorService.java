package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Records a measured value into the aggregator of its metric.
 */
public interface MetricGeneratorService {

    void recordMetric(long metricValue, MetricAggregator metricAggregator);
}
