/*
 * Holds one event's fields plus three collections created with the object: details and correlation
 * ids kept in insertion order, and error ids in a list. The full constructor copies a loose map
 * into string details. The add methods and live getters let callers extend those collections
 * afterwards, and the no-argument constructor leaves scalars at 0 or null and the collections
 * empty.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of one agent event: when, how severe, what type, a summary and name/value details,
 * with the entity that triggered it and the ids it correlates with.
 */
public class AgentEventData implements AgentEvent, Serializable {

    private long timestamp;
    private NotificationSeverity notificationSeverity;
    private EventType type;
    private String subType;
    private String summary;
    private String guid;
    private long nodeId;
    private EntityDefinition triggeredEntity;
    /**
     * The collections are final and created here, so they are never null. Their getters return
     * them live, so callers can add to them directly.
     */
    private final Map<String, String> details = new LinkedHashMap<String, String>();
    private final List<String> errorIds = new ArrayList<String>();
    private final Map<String, EventCorrelationType> correlationIds = new LinkedHashMap<String, EventCorrelationType>();

    public AgentEventData() {
    }

    public AgentEventData(long timestamp, NotificationSeverity severity, EventType type, Map<?, ?> details, String summary) {
        this.timestamp = timestamp;
        this.notificationSeverity = severity;
        this.type = type;
        this.summary = summary;
        // A null map leaves details empty rather than failing.
        if (details != null) {
            for (Map.Entry<?, ?> e : details.entrySet()) {
                // Keys and values pass through String.valueOf, so key 5 becomes "5" and a null key
                // becomes "null"; null values stay null. If two keys print alike, such as 1 and
                // "1", the later one in the map's order wins.
                this.details.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
    }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public NotificationSeverity getNotificationSeverity() { return notificationSeverity; }
    public void setNotificationSeverity(NotificationSeverity severity) { this.notificationSeverity = severity; }
    public EventType getType() { return type; }
    public void setType(EventType type) { this.type = type; }
    public String getSubType() { return subType; }
    public void setSubType(String subType) { this.subType = subType; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public long getNodeId() { return nodeId; }
    public void setNodeId(long nodeId) { this.nodeId = nodeId; }
    public EntityDefinition getTriggeredEntity() { return triggeredEntity; }
    public void setTriggeredEntity(EntityDefinition entity) { this.triggeredEntity = entity; }
    public Map<String, String> getDetails() { return details; }
    public List<String> getErrorIds() { return errorIds; }
    public Map<String, EventCorrelationType> getCorrelationIds() { return correlationIds; }

    public void addEventDetail(String name, String value) {
        // A repeated name replaces the earlier value but keeps its first position.
        details.put(name, value);
    }

    public void addErrorID(Object errorId) {
        // A null id is stored as the text "null".
        errorIds.add(String.valueOf(errorId));
    }

    public void addCorrelationID(String id, EventCorrelationType type) {
        // A repeated id keeps one entry, holding the latest type.
        correlationIds.put(id, type);
    }

    public String toString() {
        // Prints type/subType [severity] summary details. Null fields print as "null", and details
        // print as {name=value, ...}.
        return type + "/" + subType + " [" + notificationSeverity + "] " + summary + " " + details;
    }
}
