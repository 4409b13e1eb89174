/*
 * Checks, with real sleeps, when an ObjectTracker is idle. Nothing is tracked before start, and
 * tracking lasts until its deadline in milliseconds. A negative deadline never ends it, and only
 * stop clears it. The tracker sits on a ReferenceCache driven by the agent's shared scheduler, and
 * the sleep margins around each deadline carry the timing.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

import org.junit.Test;

public class ObjectTrackerTest {
    private final Logger logger = Logger.getLogger(ObjectTrackerTest.class);
    private final ObjectTracker tracker = new ObjectTracker(
            new ReferenceCache(4, 60, 10, 60, AgentConfiguration.getScheduler(), logger), logger, null);

    @Test
    public void trackingEndsAtItsDeadlineAndNotAtAll() throws InterruptedException {
        // Before start the request is ignored, so the tracker stays idle even with a 5000 ms
        // deadline.
        tracker.startTracking(1L, "", 0L, 5000L);
        assertTrue("not started", tracker.isIdle());

        tracker.start();
        tracker.startTracking(1L, "", 0L, 100L);
        assertFalse(tracker.isIdle());
        // 400 ms is four times the 100 ms deadline, which leaves the scheduler room to end the
        // tracking.
        Thread.sleep(400);
        assertTrue("tracked past its deadline", tracker.isIdle());

        tracker.startTracking(2L, "", 0L, -1L);
        Thread.sleep(200);
        assertFalse("a negative deadline is none", tracker.isIdle());
        tracker.stop(null);
        assertTrue(tracker.isIdle());
    }

    @Test
    public void scheduledTrackingStartsAfterItsDelayBesidesASample() throws InterruptedException {
        tracker.start();
        // Delay of 100 ms, deadline of 150 ms: at 180 ms the tracker is still busy, and by about
        // 580 ms it is idle.
        tracker.scheduleTracking(3L, "", 100L, 150L);
        assertFalse("waiting to start", tracker.isIdle());
        Thread.sleep(180);
        assertFalse("tracked until its deadline", tracker.isIdle());
        Thread.sleep(400);
        assertTrue(tracker.isIdle());

        // the tracking task's pattern: a sample of the same object scheduled besides its tracking
        tracker.scheduleTracking(4L, "", 100L, -1L);
        // A sample of the same id 4, scheduled after its tracking, must not cancel it. With no
        // deadline the tracker is still busy 300 ms later.
        tracker.scheduleSampling(4L, "", 50L, -1L);
        Thread.sleep(300);
        assertFalse("the sample cancelled the tracking", tracker.isIdle());
    }
}
