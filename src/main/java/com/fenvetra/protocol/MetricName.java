package com.fenvetra.protocol;

/** A metric named below a {@link MetricPath}. */
public class MetricName extends MetricHandle {
    public MetricName(MetricPath path, String name) {
        super(path, name);
    }
}
