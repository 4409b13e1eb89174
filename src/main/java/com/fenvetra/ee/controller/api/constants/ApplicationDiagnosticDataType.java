package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum ApplicationDiagnosticDataType {
    COLLECTIONS, ERROR, MEMORY, SERVICE_ENDPOINT, STACK_TRACE, THREAD_TASK, TRACKED_OBJECT
}
