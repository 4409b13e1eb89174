/*
 * Checks that a BoundHotspotInterceptor leaves a HotspotTracker marked corrupted when it trims a
 * short call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

import org.junit.Test;

public class BoundHotspotInterceptorTest {

    /** A call shorter than the trim threshold is trimmed; data that was corrupted before stays corrupted. */
    @Test
    public void aTrimmedCallKeepsTheDataCorrupted() {
        HotspotTracker tracker = new HotspotTracker(8);
        tracker.startTransaction(1L, "txn", 0L, false, false, false, false);
        BootHotspotData data = tracker.getBootHotspotData();
        // data is the tracker's own BootHotspotData, so the mark set here is what isCorrupted
        // reports.
        data.corrupted = true;
        // The static clock stays at 0 for both start and end, so the call lasts 0 ms and falls
        // under the trim threshold.
        BootHotspotData.currentTime = 0L;
        BoundHotspotInterceptor interceptor = new BoundHotspotInterceptor();
        interceptor.methodStart(1, 0, data);
        interceptor.methodEnd(-1, 0, data);
        assertTrue(tracker.isCorrupted());
    }
}
