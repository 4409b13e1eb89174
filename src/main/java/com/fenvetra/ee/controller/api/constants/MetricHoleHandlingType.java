package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum MetricHoleHandlingType {
    RATE_COUNTER, REGULAR_COUNTER
}
