/*
 * Wraps a caught Throwable as ErrorDetails through ExceptionInfo. The exception's class name
 * drives the key, the name and name matching, and the given context string serves as both path and
 * target. Each entry counts one occurrence. Beyond the fields fixed at construction, it holds a
 * mutable id, active flag, flag, level and an ErrorRecord slot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ExceptionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorName;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An error seen as an exception thrown in a business transaction, keyed by the exception's
 * class and placed where it was caught.
 */
public class ThrowableLogEntry implements ErrorDetails {

    private final ExceptionInfo exception;
    private final String context;
    private final ErrorKey key;
    /**
     * Null until setRecord is called, and getErrorRecord returns it as is.
     */
    private ErrorRecord record;
    private long errorId;
    private boolean active = true;
    private boolean flagged;
    private int level;

    /**
     * The throwable is read into ExceptionInfo here, so every getter answers from that one
     * capture.
     */
    public ThrowableLogEntry(Throwable t, String context) {
        this.exception = new ExceptionInfo(t);
        this.context = context;
        // The key is built from the class name alone, so two throwables of one class get keys from
        // the same name whatever their messages.
        this.key = new ErrorName(exception.getClassName());
    }

    public ErrorType getErrorType() {
        return ErrorType.THROWABLE;
    }

    /**
     * An exact, case-sensitive match against the full class name. A null name gives false.
     */
    public boolean matchesName(String name) {
        return exception.getClassName().equals(name);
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
        return exception.getClassName();
    }

    public String getCachedPath() {
        return context;
    }

    public String getCachedMessage() {
        return exception.getMessage();
    }

    public String getMessage() {
        return exception.getMessage();
    }

    /**
     * The detail is ExceptionInfo's text, while the source below is its simple name.
     */
    public String getDetail() {
        return exception.toString();
    }

    public String getSource() {
        return exception.getSimpleName();
    }

    public String getTarget() {
        return context;
    }

    /**
     * Always one, unlike a reported record that carries its own frequency.
     */
    public int getCount() {
        return 1;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returns what setLevel stored, 0 until it is set.
     */
    public int getIndex() {
        return level;
    }

    public ErrorRecord getErrorRecord() {
        return record;
    }

    public void setRecord(ErrorRecord record) {
        this.record = record;
    }
}
