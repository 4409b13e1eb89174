package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * The hotspot settings that the interceptors and the hotspot manager read. The snapshot service writes
 * the configured values; {@link #refresh()} makes them take effect once a configuration answer is applied.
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

    private static volatile boolean configuredEnabled;
    private static volatile boolean debugEnabled;

    private HotspotSettings() {
    }

    /** Sets the values read from the node properties; {@link #refresh()} turns hotspots on or off. */
    public static void configure(boolean enable, boolean debug) {
        configuredEnabled = enable;
        debugEnabled = debug;
    }

    /** Applies the configured on/off state. */
    public static void refresh() {
        enabled = configuredEnabled;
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
}
