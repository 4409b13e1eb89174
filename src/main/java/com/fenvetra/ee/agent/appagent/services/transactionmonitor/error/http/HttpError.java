/*
 * Holds one HTTP error: the configured error code whose range held the status, the status text
 * given at creation, and mutable state that the error pipeline reads and writes through
 * ErrorDetails. Identity comes from the code's name: the key is built once from it, and name
 * matching compares against it. The message, path and target all answer the status text.
 * ErrorFactory.createError picks the client or server subclass from the status text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorName;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An error seen as the HTTP status that a request ended with, keyed by the configured error code
 * whose range holds the status.
 */
public abstract class HttpError implements ErrorDetails {

    private final HttpErrorCode code;
    private final String statusText;
    private final ErrorKey key;
    /**
     * Starts at 0 and is set apart from statusText; nothing here keeps the two in step.
     */
    private int statusCode;
    private boolean traceEnabled;
    private long errorId;
    /**
     * Starts true and is what isEnabled reports. Clearing it through setActive, as the collector
     * does when a transaction ends, makes the error read as not enabled.
     */
    private boolean active = true;
    private boolean flagged;
    private int level;

    protected HttpError(HttpErrorCode code, String statusText) {
        this.code = code;
        this.statusText = statusText;
        this.key = new ErrorName(code.getName());
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Whether the request's stack trace is recorded with the error. */
    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public ErrorType getErrorType() {
        return ErrorType.THROWABLE;
    }

    public boolean matchesName(String name) {
        return code.getName().equals(name);
    }

    public long getValue() {
        return errorId;
    }

    public void setValue(long value) {
        this.errorId = value;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFlag(boolean flag) {
        this.flagged = flag;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public ErrorKey getCachedType() {
        return key;
    }

    public String getCachedName() {
        return code.getName();
    }

    public String getCachedPath() {
        return statusText;
    }

    public String getCachedMessage() {
        return statusText;
    }

    public String getMessage() {
        return statusText;
    }

    /**
     * With a code named "404" and status text "404", the detail reads "404: 404".
     */
    public String getDetail() {
        return code.getName() + ": " + statusText;
    }

    public String getSource() {
        return code.getName();
    }

    public String getTarget() {
        return statusText;
    }

    public int getCount() {
        return 1;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getIndex() {
        return level;
    }
}
