package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;

/**
 * Makes the error record of an exception caught in a business transaction.
 */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static ErrorDetails create(Throwable t, String context) {
        return new CachedErrorDecorator(new ThrowableLogEntry(t, context));
    }

    public static ErrorDetails fromThrowable(Throwable t, String context) {
        return create(t, context);
    }
}
