package com.fenvetra.ee.util.httpclient;

/**
 * Reads the answer to one HTTP request: its name, body, content type and the result made of it.
 */
public abstract class ResponseHandler {
    public abstract String getName();

    public abstract byte[] getBody();

    public abstract boolean isSuccess();

    public abstract String getContentType();

    public abstract boolean isRetryable();

    public abstract Object getResult();
}
