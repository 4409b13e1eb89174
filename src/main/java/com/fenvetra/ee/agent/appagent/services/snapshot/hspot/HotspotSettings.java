package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.HotspotController;

/**
 * The hotspot settings that the interceptors and the hotspot manager read. Whether hot methods are tracked
 * is switched on the {@link HotspotController}; {@link #refresh()} publishes its state here once the snapshot
 * service or a configuration answer has changed it.
 */
public class HotspotSettings {
    /** Whether hot methods are tracked at all. */
    public static volatile boolean enabled;
    /** Snapshots are taken during the startup period. */
    public static volatile boolean captureOnStartup;
    /** Every transaction gets its hotspots collected, not only those with a snapshot. */
    public static volatile boolean alwaysCollect;
    /** The snapshot id of each tracked transaction is kept with its hotspots. */
    public static volatile boolean trackSnapshotIds;
    /** Interval at which the collected hot methods are defined and retransformed (ms). */
    public static volatile long flushIntervalMs = 60 * 1000L;
    /** Most methods defined in one flush interval. */
    public static volatile int maxMethodsPerFlush = 80;
    /** Call-graph elements below this count are trimmed from a hotspot graph. */
    public static volatile int trimThreshold = 5;

    private static volatile boolean debugEnabled;

    private HotspotSettings() {
    }

    /** Publishes the on/off state of the hotspot controller. */
    public static void refresh() {
        enabled = HotspotController.getInstance().isEnabled();
    }

    public static boolean isAlwaysEnabled() {
        return alwaysCollect;
    }

    /** Diagnostic sessions get hotspot tracking while hotspots are on. */
    public static boolean isDiagSessionEnabled() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
    }
}
