package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum AppAgentOperationStatus {
    FAILED, SUCCESSFUL
}
