package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * One logged error message with the logged error that caused it, if any; an {@link ErrorChain}
 * keys an error by the messages along this chain.
 */
public class ChainedError extends Throwable {

    private final String errorMessage;

    public ChainedError(String errorMessage, ChainedError cause) {
        super(errorMessage, cause, false, false);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
