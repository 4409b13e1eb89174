package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event that the agent reports to the controller, or that the controller hands to the agent.
 */
public interface AgentEvent {

    long getTimestamp();

    NotificationSeverity getNotificationSeverity();

    EventType getType();

    String getSubType();

    String getSummary();

    String getGuid();

    Map<String, String> getDetails();
}
