package com.fenvetra.ee.controller.api.constants;

/** How a metric rolls up over time. */
public enum MetricTimeRollupType {
    AVERAGE, CURRENT, SUM
}
