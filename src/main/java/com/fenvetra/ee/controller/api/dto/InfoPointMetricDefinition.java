package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/** TODO */
public class InfoPointMetricDefinition {
    private String methodDataGathererConfig;
    private String metricId;
    private MetricTimeRollupType metricTimeRollupType;
    private String name;

    public String getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public String getMetricId() {
        return metricId;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public String getName() {
        return name;
    }
}
