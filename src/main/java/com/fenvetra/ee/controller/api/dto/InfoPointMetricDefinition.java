/*
 * Describes one metric of an information point: the gatherer that takes a value from the call, the
 * metric id and name, and how values roll up over time (average, current or sum). Every field is
 * read-only.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/** A metric of an information point. */
public class InfoPointMetricDefinition {
    private MethodInvocationDataGathererConfig methodDataGathererConfig;
    private String metricId;
    private MetricTimeRollupType metricTimeRollupType;
    private String name;

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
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
