package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum MetricClusterRollupType {
    COLLECTIVE, INDIVIDUAL
}
