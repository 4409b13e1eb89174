/*
 * Carries one operation the controller asks the agent to run: its id and name, the entity it
 * affects, its property pairs, and the GUIDs tying it to an action, an event and an rsd. Every
 * field has only a getter.
 */
package com.fenvetra.ee.controller.api.dto;

/** An operation the controller asks the agent to run. */
public class AppAgentOperation {
    private String actionGUID;
    private EntityDefinition affectedEntity;
    private String eventGUID;
    private long id;
    private String operationName;
    private NameValuePair[] properties;
    private String rsdGUID;

    public String getActionGUID() {
        return actionGUID;
    }

    public EntityDefinition getAffectedEntity() {
        return affectedEntity;
    }

    public String getEventGUID() {
        return eventGUID;
    }

    public long getId() {
        return id;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
     * Returns the array itself; NameValuePair.convertNameValuePairsToMap turns it into a map and
     * accepts null.
     */
    public NameValuePair[] getProperties() {
        return properties;
    }

    public String getRsdGUID() {
        return rsdGUID;
    }
}
