/*
 * Describes how one MBean attribute becomes a metric: the attribute, an optional getter chain, the
 * metric name, and how values are aggregated, rolled up and filled when missing.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/** An MBean attribute reported as a metric. */
public class JMXAttributeDefinition {
    private String fieldName;
    private String getterChain;
    private String mbeanAttributeName;
    /**
     * The aggregator, rollup and hole-handling kinds are kept as free-form strings, and nothing
     * here checks their values.
     */
    private String metricAggregatorType;
    private String metricClusterRollupType;
    private String metricHoleHandlingType;
    private String metricName;
    private String metricTimeRollupType;

    public String getFieldName() {
        return fieldName;
    }

    public String getGetterChain() {
        return getterChain;
    }

    public String getMbeanAttributeName() {
        return mbeanAttributeName;
    }

    public String getMetricAggregatorType() {
        return metricAggregatorType;
    }

    public String getMetricClusterRollupType() {
        return metricClusterRollupType;
    }

    public String getMetricHoleHandlingType() {
        return metricHoleHandlingType;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    /**
     * Of all the fields, only the attribute name and the metric name can be changed through this
     * class.
     */
    public void setMbeanAttributeName(String mbeanAttributeName) {
        this.mbeanAttributeName = mbeanAttributeName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }
}
