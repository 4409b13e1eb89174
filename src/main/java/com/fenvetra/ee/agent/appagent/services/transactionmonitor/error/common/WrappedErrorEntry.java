/*
 * Wraps any ErrorDetails under an added name, which replaces the wrapped error's own name in name
 * matching and in the cached name. Every other getter and setter forwards to the wrapped error, so
 * state written through the wrapper lands on it. A null name makes the wrapper act just like the
 * wrapped error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An error kept as an entry of its transaction under the name it was added with; all else is the error's.
 */
public class WrappedErrorEntry implements ErrorEntry {

    private final ErrorDetails delegate;
    private final String name;

    public WrappedErrorEntry(ErrorDetails delegate, String name) {
        this.delegate = delegate;
        this.name = name;
    }

    public ErrorDetails getDelegate() {
        return delegate;
    }

    public ErrorType getErrorType() {
        return delegate.getErrorType();
    }

    /**
     * A non-null name is matched by exact equality only, so under the name "timeout" a rule naming
     * the wrapped error's own name no longer matches. With a null name, matching falls through to
     * the wrapped error.
     */
    public boolean matchesName(String name) {
        return this.name != null ? this.name.equals(name) : delegate.matchesName(name);
    }

    public long getValue() {
        return delegate.getValue();
    }

    public void setValue(long value) {
        delegate.setValue(value);
    }

    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    public void setFlag(boolean flag) {
        delegate.setFlag(flag);
    }

    public ErrorKey getCachedType() {
        return delegate.getCachedType();
    }

    public String getCachedName() {
        return name != null ? name : delegate.getCachedName();
    }

    public String getCachedPath() {
        return delegate.getCachedPath();
    }

    public String getCachedMessage() {
        return delegate.getCachedMessage();
    }

    public void setActive(boolean active) {
        delegate.setActive(active);
    }

    public boolean isFlagged() {
        return delegate.isFlagged();
    }

    public String getMessage() {
        return delegate.getMessage();
    }

    public String getDetail() {
        return delegate.getDetail();
    }

    public String getSource() {
        return delegate.getSource();
    }

    public String getTarget() {
        return delegate.getTarget();
    }

    public int getCount() {
        return delegate.getCount();
    }

    public void setLevel(int level) {
        delegate.setLevel(level);
    }

    public int getIndex() {
        return delegate.getIndex();
    }

    /**
     * The name prints as given, so a null name shows as "null: " before the wrapped error's text.
     */
    public String toString() {
        return name + ": " + delegate;
    }
}
