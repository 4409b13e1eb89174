package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * The clock that the hotspot and exit-point interceptors time calls with, installed once: the time of the
 * installation is the creation time of the transaction demarcator, against which hotspot times are taken.
 */
public final class SnapshotHooks {
    private static volatile boolean installed;
    private static volatile long demarcatorCreationTime;

    private SnapshotHooks() {
    }

    public static synchronized void install() {
        if (!installed) {
            demarcatorCreationTime = currentTime();
            installed = true;
        }
    }

    public static void init() {
        install();
    }

    public static boolean isInstalled() {
        return installed;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long getDemarcatorCreationTime() {
        return demarcatorCreationTime;
    }
}
