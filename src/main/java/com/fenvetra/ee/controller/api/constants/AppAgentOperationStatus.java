package com.fenvetra.ee.controller.api.constants;

/** The outcome of an agent operation. */
public enum AppAgentOperationStatus {
    FAILED, SUCCESSFUL
}
