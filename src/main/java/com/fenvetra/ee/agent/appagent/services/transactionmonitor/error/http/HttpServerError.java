package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/**
 * An HTTP status of the server-error class (500 and above).
 */
public class HttpServerError extends HttpError {

    public HttpServerError(HttpErrorCode code, String statusText) {
        super(code, statusText);
    }
}
