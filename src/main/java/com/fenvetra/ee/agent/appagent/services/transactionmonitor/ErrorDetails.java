/*
 * Describes one error of a business transaction through abstract accessors, and adds default
 * methods that are aliases over them so callers can use either naming. Each default only forwards
 * to an abstract member; implementations supply all state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * One error seen in a business transaction: its kind, key, name, message and the counters
 * under which it is reported.
 */
public interface ErrorDetails {

    public ErrorType getErrorType();

    public boolean matchesName(String name);

    /**
     * The same number that getErrorId, setErrorId and getId read and write through the defaults.
     */
    public long getValue();

    public void setValue(long value);

    public boolean isEnabled();

    public void setFlag(boolean flag);

    public ErrorKey getCachedType();

    public String getCachedName();

    public String getCachedPath();

    /**
     * Both getSummary and getDescription return this cached message, not getMessage.
     */
    public String getCachedMessage();

    public void setActive(boolean active);

    public boolean isFlagged();

    public String getMessage();

    public String getDetail();

    public String getSource();

    public String getTarget();

    public int getCount();

    public void setLevel(int level);

    public int getIndex();

    default ErrorType getType() {
        return getErrorType();
    }

    default ErrorKey getErrorKey() {
        return getCachedType();
    }

    default String getName() {
        return getCachedName();
    }

    default String getSummary() {
        return getCachedMessage();
    }

    default String getDescription() {
        return getCachedMessage();
    }

    default long getErrorId() {
        return getValue();
    }

    default void setErrorId(long errorId) {
        setValue(errorId);
    }

    /**
     * Decimal text of the value: a value of 42 gives "42", and a negative value keeps its minus
     * sign.
     */
    default String getId() {
        return String.valueOf(getErrorId());
    }

    /**
     * Reportability is just the enabled flag; isMarked likewise only mirrors isFlagged.
     */
    default boolean isReportable() {
        return isEnabled();
    }

    default boolean isMarked() {
        return isFlagged();
    }

    default String getDetails() {
        return getDetail();
    }

    default String getDetailString() {
        return getDetail();
    }

    /** The name under which the detail is given in the error's event: the error's name. */
    default String getDetailName() {
        return getName();
    }
}
