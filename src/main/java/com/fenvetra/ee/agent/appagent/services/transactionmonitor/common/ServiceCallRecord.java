/*
 * Holds, unchanged after construction, the identity and attributes of one component to register
 * with the controller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;

/**
 * A component to register with the controller: its key, name, type and attributes.
 */
public class ServiceCallRecord {

    private final String id;
    private final String name;
    private final String type;
    /**
     * The constructor keeps the caller's map itself, so any later change to that map shows through
     * getAttributes.
     */
    private final Map<String, String> attributes;

    public ServiceCallRecord(String id, String name, String type, Map<String, String> attributes) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
