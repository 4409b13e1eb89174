package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * The definition of a metric: its name, how its values are aggregated in an interval, and how the
 * controller rolls them up over time and over the cluster. Two metrics are equal when their names are.
 */
public class Metric {
    private final String name;
    private final MetricAggregatorType aggregatorType;
    private final MetricTimeRollupType timeRollupType;
    private final MetricClusterRollupType clusterRollupType;
    private final MetricHoleHandlingType holeHandlingType;

    public Metric(String name, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                  MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType) {
        this.name = name;
        this.aggregatorType = aggregatorType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
        this.holeHandlingType = holeHandlingType;
    }

    public String getName() {
        return name;
    }

    public MetricAggregatorType getAggregatorType() {
        return aggregatorType;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public MetricHoleHandlingType getHoleHandlingType() {
        return holeHandlingType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Metric && name.equals(((Metric) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + '[' + aggregatorType + ']';
    }
}
