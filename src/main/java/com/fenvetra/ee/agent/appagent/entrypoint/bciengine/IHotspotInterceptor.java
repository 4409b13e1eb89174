package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

/**
 * Records the start and end of hotspot methods in the thread's hotspot data.
 */
public interface IHotspotInterceptor {

    /** Returns 1 when the start was recorded, so that the end is recorded too; else 0. */
    int methodStart(int methodId, int hotspotId, BootHotspotData data);

    void methodEnd(int methodEndOffset, int hotspotId, BootHotspotData data);
}
