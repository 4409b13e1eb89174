package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationProfile;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;

import java.util.List;

/**
 * Where the agent's metrics go once gathered: one metric's data, or a list of metrics under an aggregation profile.
 */
public interface MetricsPublisher {
    void publishMetric(MetricData metrics);

    boolean isEnabled();

    void publishMetrics(List<Metric> metrics, AggregationProfile profile) throws MetricsException;
}
