package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;

/**
 * The agent's event service: events are posted by any part of the agent and sent in batches by the
 * registered senders; sending can be paused while the agent is disabled.
 */
public interface CommonServices {
    void postEvent(AgentEventData event);

    void registerEventListener(IEventSender sender);

    void pause();

    void resume();

    /** @return the controller clock's offset that the events' times are sent in */
    SkewHandler getSkewHandler();

    default void publishEvent(AgentEventData event) {
        postEvent(event);
    }

    default void sendEvent(AgentEventData event) {
        postEvent(event);
    }
}
