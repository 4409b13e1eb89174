/*
 * Checked exception for a failed agent operation, carrying a message and optionally the underlying
 * cause.
 */
package com.fenvetra.ee.util;

/**
 * An agent operation failed.
 */
public class AgentException extends Exception {

    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
