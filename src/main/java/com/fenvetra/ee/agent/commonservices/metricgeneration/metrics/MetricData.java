package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * The data of one metric that a {@link MetricsPublisher} publishes.
 */
public interface MetricData {
}
