/*
 * Carries a snapshot event's name and data plus up to three properties, each set under a fixed
 * key; properties appear in the event's text in the order they were first set.
 */
package com.fenvetra.ee.agent.debug.events;

/**
 * A snapshot started, taken or sent, for the debugger.
 */
public class AgentDebugSnapshotEvent extends AgentDebugEvent {

    public AgentDebugSnapshotEvent(String name, Object... data) {
        super(name, data);
    }

    public void setBusinessTransaction(Object businessTransaction) {
        put("businessTransaction", businessTransaction);
    }

    public void setEventObject(Object eventObject) {
        put("eventObject", eventObject);
    }

    public void setDiagSessionGuid(Object guid) {
        put("diagSessionGuid", guid);
    }
}
