package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service that could not be stopped.
 */
public class ServiceStopException extends AppAgentException {
    public ServiceStopException(String message) {
        super(message);
    }

    public ServiceStopException(String message, Throwable cause) {
        super(message, cause);
    }
}
