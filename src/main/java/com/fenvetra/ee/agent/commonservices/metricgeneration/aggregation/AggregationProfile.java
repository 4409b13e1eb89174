package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * How a list of metrics that a publisher publishes together was aggregated.
 */
public interface AggregationProfile {
}
