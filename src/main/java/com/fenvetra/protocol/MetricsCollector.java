package com.fenvetra.protocol;

/** A collector of JVM metrics. */
public interface MetricsCollector {
}
