/*
 * Declares the agent's two ways of posting events: custom events carry a message and string
 * details, optionally a sub-type and an error flag, while typed events carry an id, a severity and
 * an event type.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * Posts the agent's events: custom events of the application and events of a given type.
 */
public interface IEventReporter {
    void postCustomEvent(String message, Map<String, String> details, boolean isError);

    /**
     * The fullest custom-event form; the other three overloads each leave out the sub-type, the
     * error flag or both.
     */
    void postCustomEvent(String message, Map<String, String> details, String subType, boolean isError);

    void postCustomEvent(String message, Map<String, String> details);

    void postCustomEvent(String message, Map<String, String> details, String subType);

    void postEvent(String id, NotificationSeverity severity, EventType type, Map<String, String> details);

    void postEvent(String id, NotificationSeverity severity, EventType type, Map<String, String> details, String subType);
}
