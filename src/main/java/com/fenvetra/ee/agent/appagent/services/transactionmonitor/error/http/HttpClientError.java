package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/**
 * An HTTP status below the server-error class (a client error, 4xx).
 */
public class HttpClientError extends HttpError {

    public HttpClientError(HttpErrorCode code, String statusText) {
        super(code, statusText);
    }
}
