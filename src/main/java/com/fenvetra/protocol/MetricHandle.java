package com.fenvetra.protocol;

/** A metric: the path of its node and its own name. */
public class MetricHandle {
    private final MetricNode node;
    private final String name;

    public MetricHandle(MetricNode node, String name) {
        this.node = node;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The full metric path: the node's path, then the name. */
    public String getMetricPath() {
        String path = node.getPath();
        return path.isEmpty() ? name : path + "|" + name;
    }

    public String getMetricName() {
        return getMetricPath();
    }

    public String build() {
        return getMetricPath();
    }

    @Override
    public String toString() {
        return getMetricPath();
    }
}
