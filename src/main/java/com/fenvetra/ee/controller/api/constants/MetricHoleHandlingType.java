package com.fenvetra.ee.controller.api.constants;

/** How a metric fills the periods it has no value for. */
public enum MetricHoleHandlingType {
    RATE_COUNTER, REGULAR_COUNTER
}
