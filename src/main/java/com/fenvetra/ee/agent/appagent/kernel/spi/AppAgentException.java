package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A failure of the agent's kernel or of one of its services.
 */
public class AppAgentException extends Exception {
    public AppAgentException(String message) {
        super(message);
    }

    public AppAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
