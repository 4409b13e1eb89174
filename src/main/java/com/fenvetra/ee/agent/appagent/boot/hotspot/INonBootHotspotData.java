package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * The agent-side tracker of one thread's hotspots, which owns the thread's boot-side data.
 */
public interface INonBootHotspotData {

    BootHotspotData getBootHotspotData();

    void startTransaction(long btId, String txnName, long startTime, boolean tolerateStackCorruption,
                          boolean captureArgs, boolean tolerateCorruption, boolean collectCPU);

    /** Adds the thread's recorded hotspots to the agent's counts. */
    void updateHotspotStats();

    /** Hotspot calls shorter than this, in the data's time unit, are dropped. */
    int getTrimThreshold();
}
