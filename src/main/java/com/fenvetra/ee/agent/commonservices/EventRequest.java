/*
 * Holds one batch handed to each IEventSender, keeping the references passed in. EventServiceImpl
 * fills the summary with per-type counts, the metadata with the send time, and the properties with
 * an empty map.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;

import java.util.List;
import java.util.Map;

/**
 * One batch of events to send: the events, a count of them by type, and when the batch was made.
 */
public class EventRequest {
    private final List<AgentEventData> events;
    private final Map<String, String> summary;
    private final Map<String, String> metadata;
    private final Map<String, String> properties;

    public EventRequest(List<AgentEventData> events, Map<String, String> summary, Map<String, String> metadata,
                        Map<String, String> properties) {
        this.events = events;
        this.summary = summary;
        this.metadata = metadata;
        this.properties = properties;
    }

    /**
     * Requires a non-null events list.
     */
    public boolean hasEvents() {
        return !events.isEmpty();
    }

    public List<AgentEventData> getEvents() {
        return events;
    }

    public Map<String, String> getSummary() {
        return summary;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Prints the type counts followed by the events themselves.
        return summary + " " + events;
    }
}
