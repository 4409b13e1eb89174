package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;

import org.junit.Test;

public class HotspotTrackerTest {

    /** The snapshot id is read after the tracker went to the snapshot, whose call graph is built later from its data. */
    @Test
    public void theSnapshotIdLeavesTheHotspotsToTheSnapshot() {
        HotspotTracker tracker = new HotspotTracker(8);
        tracker.startTransaction(1L, "txn", 0L, false, false, false, false);
        BootHotspotData data = tracker.getBootHotspotData();
        BoundHotspotInterceptor interceptor = new BoundHotspotInterceptor();
        BootHotspotData.currentTime = 0L;
        interceptor.methodStart(1, 0, data);
        BootHotspotData.currentTime = 50L;
        interceptor.methodEnd(-1, 0, data);
        assertEquals(1, tracker.getSnapshotId());
        assertTrue(tracker.isCompleteAndValid());
    }
}
