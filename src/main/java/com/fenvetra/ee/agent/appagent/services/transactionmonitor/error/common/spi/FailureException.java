package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * The error of an exit call that its caller marked failed: it carries the caller's message.
 */
public class FailureException extends Exception {

    public FailureException(String message) {
        super(message);
    }
}
