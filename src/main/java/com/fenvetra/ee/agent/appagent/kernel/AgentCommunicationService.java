package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.CommonServices;

/**
 * The agent's sending of events to the controller, as the application's shutdown sees it: once
 * the application shuts down, the events are no longer sent.
 */
public class AgentCommunicationService {

    private final CommonServices eventService;

    public AgentCommunicationService(CommonServices eventService) {
        this.eventService = eventService;
    }

    /** Stops sending events when the application shuts down; sends them again otherwise. */
    public void setShutdownRequested(boolean shutdownRequested) {
        if (eventService == null) {
            return;
        }
        if (shutdownRequested) {
            eventService.pause();
        } else {
            eventService.resume();
        }
    }
}
