package com.fenvetra.ee.agent.appagent.services.snapshot;

/** The names under which the snapshot strategies say why a snapshot is taken. */
public final class SnapshotReason {

    private SnapshotReason() {
    }

    public static String forced() {
        return "Forced";
    }

    public static String onDemand() {
        return "On demand";
    }

    public static String applicationStartup() {
        return "Application startup";
    }

    public static String occurrenceSampling(int interval) {
        return "Every " + interval + " occurrences";
    }

    /** The reason of an SLA-violation snapshot, with the state of its throttle. */
    public static String describe(boolean enabled, int threshold, int count, long timestamp, int total) {
        return "SLA violation (" + (enabled ? "enabled" : "disabled") + ", threshold " + threshold + ", count " + count
                + ", total " + total + ", since " + timestamp + ")";
    }
}
