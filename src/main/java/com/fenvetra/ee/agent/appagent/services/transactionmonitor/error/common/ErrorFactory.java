package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpClientError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpServerError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;
import com.fenvetra.ee.util.string.StringUtils;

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

    /**
     * The error record of an HTTP status that the error code's range holds; the status text is the
     * status code, which tells a server error (500 and above) from a client error.
     */
    public static HttpError createError(HttpErrorCode code, String statusText) {
        int status = StringUtils.parseInt(statusText, code.getLowerBound());
        return status >= 500 ? new HttpServerError(code, statusText) : new HttpClientError(code, statusText);
    }
}
