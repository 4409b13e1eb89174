/*
 * Drives a context group through a hold, release, hold sequence of the config key, with a
 * scheduler that only collects tasks, then runs the collected tasks late and checks that events
 * stay paused.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.IEventSender;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Events are held while the config key is true; a resume scheduled before the key turned true again does not send them.
 */
public class ContextGroupTest {

    @Test
    public void aResumeThatRunsAfterANewHoldLeavesTheEventsHeld() {
        // A one-element array lets the anonymous services record pause and resume.
        final boolean[] paused = new boolean[1];
        CommonServices events = new CommonServices() {
            public void postEvent(AgentEventData event) {
            }

            public void registerEventListener(IEventSender sender) {
            }

            public void pause() {
                paused[0] = true;
            }

            public void resume() {
                paused[0] = false;
            }

            public SkewHandler getSkewHandler() {
                return null;
            }
        };
        final List<Runnable> scheduled = new ArrayList<Runnable>();
        // Schedule only stores the task and returns null, so no resume runs until the loop below.
        Scheduler scheduler = new Scheduler("test", 1) {
            @Override
            public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
                scheduled.add(task);
                return null;
            }
        };
        ContextGroup group = new ContextGroup(events, scheduler, true);
        group.onConfigChanged("hold", "false");
        // Turning the key true again before the stored resume runs must win over that resume.
        group.onConfigChanged("hold", "true");
        for (Runnable task : scheduled) {
            task.run();
        }
        // Running the stored tasks after the second hold must not resume the services.
        assertTrue(paused[0]);
    }
}
