package com.fenvetra.protocol;

/** TODO */
public enum MetricPathStyle {
    DEFAULT
}
