package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum MetricTimeRollupType {
    AVERAGE, CURRENT, SUM
}
