package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/**
 * The object monitor's switches, set from the node properties by the object-monitor service: instance
 * counts, collection sizes and the memory of configured objects.
 */
public final class ObjectMonitorConfig {
    private static volatile boolean instanceCountEnabled;
    private static volatile boolean collectionsEnabled;
    private static volatile boolean memoryEnabled;
    private static volatile boolean traceEnabled;
    private static volatile boolean debugEnabled;

    private ObjectMonitorConfig() {
    }

    /** Whether any kind of object monitoring is on. */
    public static boolean isEnabled() {
        return instanceCountEnabled || collectionsEnabled || memoryEnabled;
    }

    public static boolean isInstanceCountEnabled() {
        return instanceCountEnabled;
    }

    public static void setInstanceCountEnabled(boolean enabled) {
        instanceCountEnabled = enabled;
    }

    public static boolean isCollectionsEnabled() {
        return collectionsEnabled;
    }

    public static void setCollectionsEnabled(boolean enabled) {
        collectionsEnabled = enabled;
    }

    public static boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    public static void setMemoryEnabled(boolean enabled) {
        memoryEnabled = enabled;
    }

    /** Objects registered for memory tracking are measured while memory monitoring is on. */
    public static boolean isTrackedObjectsEnabled() {
        return memoryEnabled;
    }

    /** The custom-cache monitor is turned off once memory monitoring is off. */
    public static boolean shouldDeactivate() {
        return !memoryEnabled;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    public static void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
