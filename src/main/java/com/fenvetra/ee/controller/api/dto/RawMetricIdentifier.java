/*
 * Identifies a metric to register: its name, how it rolls up across nodes and over time, how
 * periods without values are handled, and an alert-config id. Every field is a plain mutable
 * property, null until set, with no checks.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/** A metric as the controller registers it: its name and how it rolls up. */
public class RawMetricIdentifier {
    /**
     * Three separate enums are used, so any combination of cluster, hole and time rollup is
     * accepted.
     */
    private MetricClusterRollupType clusterRollupType;
    private MetricHoleHandlingType holeType;
    /**
     * A String id that stays null until set.
     */
    private String liteAlertConfigId;
    private String name;
    private MetricTimeRollupType timeRollupType;

    public MetricClusterRollupType getClusterRollupType() {
        return clusterRollupType;
    }

    public void setClusterRollupType(MetricClusterRollupType clusterRollupType) {
        this.clusterRollupType = clusterRollupType;
    }

    public MetricHoleHandlingType getHoleType() {
        return holeType;
    }

    public void setHoleType(MetricHoleHandlingType holeType) {
        this.holeType = holeType;
    }

    public String getLiteAlertConfigId() {
        return liteAlertConfigId;
    }

    public void setLiteAlertConfigId(String liteAlertConfigId) {
        this.liteAlertConfigId = liteAlertConfigId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetricTimeRollupType getTimeRollupType() {
        return timeRollupType;
    }

    public void setTimeRollupType(MetricTimeRollupType timeRollupType) {
        this.timeRollupType = timeRollupType;
    }
}
