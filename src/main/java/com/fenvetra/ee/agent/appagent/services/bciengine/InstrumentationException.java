package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A failure to apply instrumentation, such as a retransformation the JVM refused.
 */
public class InstrumentationException extends RuntimeException {

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Logs the failure with the caller's message. */
    public void log(Logger logger, String message) {
        if (logger != null) {
            logger.warn(message + ": " + getMessage(), this);
        }
    }

    public void report(Logger logger, String message) {
        log(logger, message);
    }

    public void logTo(Logger logger, String message) {
        log(logger, message);
    }

    public void logFailure(Logger logger, String message) {
        log(logger, message);
    }
}
