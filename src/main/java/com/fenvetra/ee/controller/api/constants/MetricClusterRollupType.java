package com.fenvetra.ee.controller.api.constants;

/** How a metric rolls up across nodes. */
public enum MetricClusterRollupType {
    COLLECTIVE, INDIVIDUAL
}
