/*
 * Presents an exception record from a protocol-buffer message as ErrorDetails. The record's class
 * name serves as name, source and key, and its message as both message texts. The stack-trace
 * text, fixed at construction, is both path and detail. The id, active flag, flag and level are
 * mutable state that callers set and read back through the paired accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import appdynamics.pb.PHPAgentProtobufs.ExceptionRecord;
import appdynamics.pb.PHPAgentProtobufs.StackTraceElement;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorName;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An exception that an agent of another language reported through the proxy, seen `frequency` times,
 * keyed by the exception's class; its stack trace is the given one, else the reported frames.
 */
public class PhpErrorRecordWrapper implements ErrorDetails {

    private final ExceptionRecord record;
    private final String stackTrace;
    /**
     * The occurrence count is stored as given and returned by getCount. Zero or negative values
     * are not checked.
     */
    private final int frequency;
    private final ErrorKey key;
    private long errorId;
    private boolean active = true;
    private boolean flagged;
    private int level;

    /**
     * The record must be non-null, since getKlass is called on it right away.
     */
    public PhpErrorRecordWrapper(ExceptionRecord record, String stackTrace, int frequency) {
        this.record = record;
        // A null trace is rebuilt from the record's own frames. A non-null one, even empty, is
        // kept as is.
        this.stackTrace = stackTrace != null ? stackTrace : formatStackTrace(record);
        this.frequency = frequency;
        // The key depends only on the class name, so the message and frames do not affect it.
        this.key = new ErrorName(record.getKlass());
    }

    private static String formatStackTrace(ExceptionRecord record) {
        StringBuilder trace = new StringBuilder(record.getKlass()).append(": ").append(record.getMessage());
        for (StackTraceElement frame : record.getStackTraceElementsList()) {
            trace.append("\n\tat ").append(frame.getKlass()).append('.').append(frame.getMethod())
                    .append('(').append(frame.getFileName()).append(':').append(frame.getLineNumber()).append(')');
        }
        return trace.toString();
    }

    public ErrorType getErrorType() {
        return ErrorType.THROWABLE;
    }

    /**
     * An exact, case-sensitive match on the class name. A null name gives false.
     */
    public boolean matchesName(String name) {
        return record.getKlass().equals(name);
    }

    /**
     * The id stored by setValue, 0 until set.
     */
    public long getValue() {
        return errorId;
    }

    public void setValue(long value) {
        this.errorId = value;
    }

    /**
     * True from construction until setActive(false).
     */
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
        return record.getKlass();
    }

    public String getCachedPath() {
        return stackTrace;
    }

    public String getCachedMessage() {
        return record.getMessage();
    }

    public String getMessage() {
        return record.getMessage();
    }

    public String getDetail() {
        return stackTrace;
    }

    public String getSource() {
        return record.getKlass();
    }

    /**
     * A reported record carries no target.
     */
    public String getTarget() {
        return null;
    }

    public int getCount() {
        return frequency;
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
}
