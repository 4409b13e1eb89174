package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.ConfigListener;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Holds back the agent's events while its config key is true: the event service is paused and
 * keeps the events it is given; when the key turns false it is resumed on the shared scheduler,
 * which sends what was held.
 */
public class ContextGroup implements ConfigListener {
    private final CommonServices eventService;
    private final Scheduler scheduler;
    private boolean held;

    public ContextGroup(CommonServices eventService, Scheduler scheduler, boolean held) {
        this.eventService = eventService;
        this.scheduler = scheduler;
        apply(held);
    }

    public void onConfigChanged(String key, String value) {
        apply(Boolean.parseBoolean(value));
    }

    private synchronized void apply(boolean hold) {
        if (hold == held) {
            return;
        }
        held = hold;
        if (hold) {
            eventService.pause();
        } else {
            scheduler.schedule(new Runnable() {
                public void run() {
                    synchronized (ContextGroup.this) {
                        if (!held) {
                            eventService.resume();
                        }
                    }
                }
            }, 0, AgentTimeUnit.MILLISECONDS);
        }
    }
}
