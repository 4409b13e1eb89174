package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.protocol.MetricHandle;

/**
 * Turns the values that the JMX rules collect into reported metrics.
 */
public interface MetricHandler {

    /** The metric of one attribute of one MBean instance, under the rule's metric path. */
    MetricHandle getMetricHandle(String path, String instance, String metricName, MetricAttribute attribute);

    default MetricHandle createMetricHandle(String path, String instance, String metricName, MetricAttribute attribute) {
        return getMetricHandle(path, instance, metricName, attribute);
    }

    void report(MetricHandle handle, MetricAttribute attribute, long value);

    default void reportMetric(MetricHandle handle, MetricAttribute attribute, long value) {
        report(handle, attribute, value);
    }

    /** Forgets the metrics of an attribute whose rule is gone. */
    void removeAttribute(MetricAttribute attribute);
}
