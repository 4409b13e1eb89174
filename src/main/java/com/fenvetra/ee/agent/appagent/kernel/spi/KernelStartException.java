/*
 * A checked exception for a failed kernel start; code that catches AppAgentException also catches
 * it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's kernel could not start.
 */
public class KernelStartException extends AppAgentException {
    public KernelStartException(String message) {
        super(message);
    }

    public KernelStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
