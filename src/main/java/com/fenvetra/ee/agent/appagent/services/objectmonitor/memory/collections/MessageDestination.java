package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.commonservices.CommonServices;

/**
 * Where collection monitoring's messages go: the agent's event service, until monitoring stops.
 */
public class MessageDestination {
    private final CommonServices eventService;
    private volatile boolean stopped;

    public MessageDestination(CommonServices eventService) {
        this.eventService = eventService;
    }

    public void stop() {
        stopped = true;
    }
}
