package com.fenvetra.ee.controller.api.constants;

/** The kinds of ids an event is correlated by. */
public enum EventCorrelationType {
    ACTION_EXECUTION_GUID, ADD_ID, INCIDENT_ID, NODE_ID, OPERATION_ID, PARENT_EVENT_ID, PARENT_RSD_ID
}
