package com.fenvetra.protocol;

/** A metric node built in a path style. */
public class MetricPath extends MetricNode {
    private final MetricPathStyle style;

    public MetricPath(MetricPathStyle style) {
        super((MetricScope) null);
        this.style = style;
    }

    public void setAttribute(String key, String value) {
        addProperty(key, value);
    }
}
