package com.fenvetra.ee.controller.api.constants;

/** The severity of an event. */
public enum NotificationSeverity {
    ERROR, INFO, WARN
}
