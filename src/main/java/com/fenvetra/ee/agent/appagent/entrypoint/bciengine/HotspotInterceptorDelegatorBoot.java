package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

/**
 * The boot-side entry that code instrumented for hotspots calls at method start and end; it hands
 * the current thread's hotspot data to the bound hotspot interceptor while a transaction is tracked.
 */
public class HotspotInterceptorDelegatorBoot {
    private static volatile IHotspotInterceptor interceptor;

    public static void bindInterceptor(IHotspotInterceptor hotspotInterceptor) {
        interceptor = hotspotInterceptor;
    }

    /** Returns what the interceptor's start returns, or 0 when nothing was recorded. */
    public static int methodStart(int methodId, int hotspotId) {
        BootHotspotData data = BootHotspotData.forCurrentThread();
        IHotspotInterceptor current = interceptor;
        if (current == null || data == null || !data.isInitialized() || BaseMethodInterceptorDelegatorBoot.isAgentDisabled()) {
            return 0;
        }
        BootHotspotData.currentTime = System.currentTimeMillis();
        return current.methodStart(methodId, hotspotId, data);
    }

    public static void methodEnd(int methodEndOffset, int hotspotId) {
        BootHotspotData data = BootHotspotData.forCurrentThread();
        IHotspotInterceptor current = interceptor;
        if (current == null || data == null || !data.isInitialized()) {
            return;
        }
        BootHotspotData.currentTime = System.currentTimeMillis();
        data.mostRecentTime = BootHotspotData.currentTime;
        current.methodEnd(methodEndOffset, hotspotId, data);
    }
}
