package com.fenvetra.ee.controller.api.constants;

/** The kinds of diagnostic data the agent reports. */
public enum ApplicationDiagnosticDataType {
    COLLECTIONS, ERROR, MEMORY, SERVICE_ENDPOINT, STACK_TRACE, THREAD_TASK, TRACKED_OBJECT
}
