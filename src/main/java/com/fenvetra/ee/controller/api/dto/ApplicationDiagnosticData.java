/*
 * Describes one piece of diagnostic data the agent reports: a key and a display name, a
 * description, its kind, free-form string properties, the model entities it concerns, and the data
 * itself as a string. Every field is a plain mutable property with no checks, so nulls pass
 * straight through.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.Map;

/** Diagnostic data of the application sent to the controller. */
public class ApplicationDiagnosticData {
    private String key;
    private String name;
    private String description;
    private ApplicationDiagnosticDataType type;
    private Map<String, String> properties;
    private EntityDefinition[] entityDefinitions;
    private String data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApplicationDiagnosticDataType getType() {
        return type;
    }

    public void setType(ApplicationDiagnosticDataType type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map are visible through
     * getProperties.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public EntityDefinition[] getEntityDefinitions() {
        return entityDefinitions;
    }

    /**
     * Keeps the caller's array as given, so its elements can still be replaced from outside.
     */
    public void setEntityDefinitions(EntityDefinition[] entityDefinitions) {
        this.entityDefinitions = entityDefinitions;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
