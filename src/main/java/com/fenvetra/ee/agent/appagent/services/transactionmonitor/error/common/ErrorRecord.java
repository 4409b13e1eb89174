/*
 * Presents a ThrowableLogEntry as ErrorDetails by forwarding every getter and setter to that
 * entry, except for two answers of its own. The error type is fixed at STACK_TRACE, and the id is
 * derived from the error key rather than taken from the entry. Whatever state the entry holds
 * (value, flags, level, active mark) is therefore shared with anyone else holding the same entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;

/**
 * The record of a thrown error that is reported with its stack trace: it stands for its
 * throwable entry, keyed by the entry's error key.
 */
public class ErrorRecord implements ErrorDetails {

    private final ThrowableLogEntry entry;

    public ErrorRecord(ThrowableLogEntry entry) {
        this.entry = entry;
    }

    public ThrowableLogEntry getDelegate() {
        return entry;
    }

    /**
     * The id is the decimal text of the error key's hash code, so records with equal keys share an
     * id; a hash code of -17 gives "-17".
     */
    public String getId() {
        return String.valueOf(getErrorKey().hashCode());
    }

    /**
     * Fixed whatever kind of throwable the entry wraps; the entry's own type is not consulted.
     */
    public ErrorType getErrorType() {
        return ErrorType.STACK_TRACE;
    }

    public boolean matchesName(String name) {
        return entry.matchesName(name);
    }

    public long getValue() {
        return entry.getValue();
    }

    public void setValue(long value) {
        entry.setValue(value);
    }

    public boolean isEnabled() {
        return entry.isEnabled();
    }

    public void setFlag(boolean flag) {
        entry.setFlag(flag);
    }

    public ErrorKey getCachedType() {
        return entry.getCachedType();
    }

    public String getCachedName() {
        return entry.getCachedName();
    }

    public String getCachedPath() {
        return entry.getCachedPath();
    }

    public String getCachedMessage() {
        return entry.getCachedMessage();
    }

    public void setActive(boolean active) {
        entry.setActive(active);
    }

    public boolean isFlagged() {
        return entry.isFlagged();
    }

    public String getMessage() {
        return entry.getMessage();
    }

    public String getDetail() {
        return entry.getDetail();
    }

    public String getSource() {
        return entry.getSource();
    }

    public String getTarget() {
        return entry.getTarget();
    }

    public int getCount() {
        return entry.getCount();
    }

    public void setLevel(int level) {
        entry.setLevel(level);
    }

    public int getIndex() {
        return entry.getIndex();
    }
}
