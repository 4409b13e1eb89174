package com.fenvetra.ee.agent.debug.events;

/**
 * The message of a configuration change, carried to the debugger.
 */
public class ConfigurationNotificationPayload {

    private final String message;

    public ConfigurationNotificationPayload(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }

    public String toString() { return message; }
}
