package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * A failure of the data that a rule gathers from the application, logged with its message.
 */
public class SpiException extends Exception {

    public SpiException(String message) {
        super(message);
    }
}
