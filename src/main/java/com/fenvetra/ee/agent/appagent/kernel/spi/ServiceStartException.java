package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service that could not be started.
 */
public class ServiceStartException extends AppAgentException {
    public ServiceStartException(String message) {
        super(message);
    }

    public ServiceStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
