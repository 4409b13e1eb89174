package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum NotificationSeverity {
    ERROR, INFO, WARN
}
