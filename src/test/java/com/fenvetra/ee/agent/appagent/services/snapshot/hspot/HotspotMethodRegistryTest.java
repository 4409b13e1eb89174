/*
 * Checks that HotspotMethodRegistry schedules its periodic flush again after stopScheduling. It
 * does so by counting calls to scheduleAtFixedRate on an anonymous Scheduler subclass.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import org.junit.Test;

public class HotspotMethodRegistryTest {

    /** The hotspot manager stops the periodic flush and starts it again when it starts up anew. */
    @Test
    public void schedulingStartsAgainAfterItStopped() {
        // An array, so that the anonymous subclass can increment a count held by a local that must
        // stay effectively final.
        final int[] scheduled = {0};
        Scheduler scheduler = new Scheduler("hotspot-test", 1) {
            @Override
            public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
                scheduled[0]++;
                // The override still schedules through super, so the real task runs until the
                // scheduler stops.
                return super.scheduleAtFixedRate(task, initialDelay, period, unit);
            }
        };
        HotspotMethodRegistry registry = new HotspotMethodRegistry(null, null, scheduler);
        registry.startScheduling();
        registry.stopScheduling();
        registry.startScheduling();
        scheduler.stop();
        // Start, stop, then start again must schedule once for each start, two in all.
        assertEquals(2, scheduled[0]);
    }
}
