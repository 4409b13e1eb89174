/*
 * Adds a fixed object id to an agent event. The details map goes through the parent constructor,
 * which turns its keys and values into strings.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * The event that carries the content summary of a monitored object.
 */
public class ObjectContentSummaryEventData extends AgentEventData {

    private final long objectId;

    public ObjectContentSummaryEventData(long timestamp, NotificationSeverity severity, EventType type,
                                         Map<?, ?> details, String summary, long objectId) {
        super(timestamp, severity, type, details, summary);
        this.objectId = objectId;
    }

    public long getObjectId() { return objectId; }
}
