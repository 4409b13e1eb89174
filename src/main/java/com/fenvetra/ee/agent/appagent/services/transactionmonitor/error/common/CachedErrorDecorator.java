/*
 * Wraps another ErrorDetails and passes almost every call straight to it, so the wrapper itself
 * holds only the delegate and four memo fields. The type, name, path and message getters ask the
 * delegate once and keep the first non-null answer, returning it on every later call even if the
 * delegate would now answer differently. A null answer is not kept, so the delegate is asked again
 * on the next call. Setters go straight to the delegate and never clear those memo fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.reflect.ClassLoaders;

public final class CachedErrorDecorator implements ErrorDetails {
    /**
     * Labels used only by toString, decoded once when the class loads.
     */
    private static final String[] strings;
    private final ErrorDetails delegate;
    /**
     * Null means not yet fetched; the same holds for cachedName, cachedPath and cachedMessage
     * below.
     */
    private ErrorKey cachedType;
    private String cachedName;
    private String cachedPath;
    private String cachedMessage;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    // each character is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; index < length; index++) {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 47 : index % 5 == 1 ? 34 : index % 5 == 2 ? 90 : index % 5 == 3 ? 65 : 59));
        }
        // Interning makes equal decoded labels share one String instance.
        return new String(chars).intern();
    }

    public CachedErrorDecorator(ErrorDetails delegate) {
        this.delegate = delegate;
    }

    public ErrorDetails getDelegate() {
        return this.delegate;
    }

    public ErrorType getErrorType() {
        return this.delegate.getErrorType();
    }

    public boolean matchesName(String name) {
        return this.delegate.matchesName(name);
    }

    public long getValue() {
        return this.delegate.getValue();
    }

    public void setValue(long value) {
        this.delegate.setValue(value);
    }

    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    public void setFlag(boolean flag) {
        this.delegate.setFlag(flag);
    }

    public ErrorKey getCachedType() {
        // The check and the assignment are not locked, so threads calling this at the same time
        // may each query the delegate before one value is stored.
        if (this.cachedType == null) {
            this.cachedType = this.delegate.getCachedType();
        }

        return this.cachedType;
    }

    public String getCachedName() {
        if (this.cachedName == null) {
            this.cachedName = this.delegate.getCachedName();
        }

        return this.cachedName;
    }

    public String getCachedPath() {
        if (this.cachedPath == null) {
            this.cachedPath = this.delegate.getCachedPath();
        }

        return this.cachedPath;
    }

    public String getCachedMessage() {
        if (this.cachedMessage == null) {
            this.cachedMessage = this.delegate.getCachedMessage();
        }

        return this.cachedMessage;
    }

    public void setActive(boolean active) {
        this.delegate.setActive(active);
    }

    public boolean isFlagged() {
        return this.delegate.isFlagged();
    }

    public String getMessage() {
        return this.delegate.getMessage();
    }

    public String getDetail() {
        return this.delegate.getDetail();
    }

    public String getSource() {
        return this.delegate.getSource();
    }

    public String getTarget() {
        return this.delegate.getTarget();
    }

    public int getCount() {
        return this.delegate.getCount();
    }

    public void setLevel(int level) {
        this.delegate.setLevel(level);
    }

    public int getIndex() {
        return this.delegate.getIndex();
    }

    public int hashCode() {
        // Hash and equality come from the delegate, so equals compares other with the delegate
        // rather than with this wrapper.
        return this.delegate.hashCode();
    }

    public boolean equals(Object other) {
        return this.delegate.equals(other);
    }

    public String toString() {
        // Builds, in order, strings[3], then strings[4] with the delegate's class description,
        // strings[2] with the value, strings[0] with the name, strings[1] with the enabled flag,
        // and a closing brace.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[3]);
        builder.append(strings[4]).append(ClassLoaders.describe(this.delegate.getClass()));
        builder.append(strings[2]).append(this.getValue());
        // Reads the name from the delegate directly, not through the memo field, so printing does
        // not fill cachedName.
        builder.append(strings[0]).append(this.delegate.getCachedName());
        builder.append(strings[1]).append(this.isEnabled());
        builder.append('}');
        return builder.toString();
    }
}
