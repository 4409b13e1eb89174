package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.spi.ControllerResponse;

import java.nio.charset.StandardCharsets;

/**
 * The outcome of one HTTP exchange with the controller: the status and body of the answer, or the
 * error that kept it from being sent, or that it was not sent because reporting is off.
 */
public class HttpControllerResponse implements ControllerResponse {
    private final int status;
    private final String statusText;
    private final byte[] body;
    private final Throwable error;
    private final boolean cancelled;

    public HttpControllerResponse(int status, String statusText, byte[] body, Throwable error, boolean cancelled) {
        this.status = status;
        this.statusText = statusText;
        this.body = body;
        this.error = error;
        this.cancelled = cancelled;
    }

    public boolean isError() {
        return error == null && !cancelled && (status < 200 || status >= 300);
    }

    public boolean isFailed() {
        return error != null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isAborted() {
        return cancelled;
    }

    public boolean isUnreachable() {
        return error instanceof java.net.ConnectException || error instanceof java.net.UnknownHostException;
    }

    public boolean isWarningSuppressed() {
        return cancelled;
    }

    public String getMessage() {
        return error != null ? String.valueOf(error) : status + " " + statusText;
    }

    public String getErrorMessage() {
        return isFailed() || isError() ? getMessage() : null;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getBody() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public Throwable getError() {
        return error;
    }

    public int getStatus() {
        return status;
    }
}
