package com.fenvetra.protocol;

/** The scopes a metric node is built for. */
public enum MetricScope {
    BASE, DEFAULT, EXIT, HOTSPOT_CALLCOUNT, HOTSPOT_SNAP_COUNT, HOTSPOT_SNAP_DROP_COUNT, HOTSPOT_SNAP_SENT_COUNT, ROOT
}
