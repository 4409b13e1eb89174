package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    /** When an event of each type was last reported through {@link #report(EventType, String)}. */
    Map<EventType, Long> LAST_REPORTS = new ConcurrentHashMap<EventType, Long>();

    default CommonServices getEventService() {
        return this;
    }

    /** Whether an event of the type may be reported: none was within the window (milliseconds). */
    default boolean shouldReport(EventType type, long windowMillis) {
        Long last = LAST_REPORTS.get(type);
        return last == null || System.currentTimeMillis() - last >= windowMillis;
    }

    /** Reports a warning event of the type with its summary. */
    default void report(EventType type, String summary) {
        long now = System.currentTimeMillis();
        LAST_REPORTS.put(type, now);
        postEvent(new AgentEventData(now, NotificationSeverity.WARN, type, null, summary));
    }
}
