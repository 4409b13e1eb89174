package com.fenvetra.protocol;

/** The styles of metric paths. */
public enum MetricPathStyle {
    DEFAULT
}
