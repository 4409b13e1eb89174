/*
 * Identifies an error by an int: two instances are equal exactly when their ids match, and the id
 * is its own hash code, so new ErrorId(7).hashCode() is 7.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;

public class ErrorId implements ErrorKey {
    private static final String[] strings;
    private final int id;

    static {
        strings = new String[]{decode(""), decode("")};
    }

    // each character is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; index < length; index++) {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 39 : index % 5 == 1 ? 72 : index % 5 == 2 ? 88 : index % 5 == 3 ? 9 : 52));
        }
        return new String(chars).intern();
    }

    public ErrorId(int id) {
        this.id = id;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other != null && other instanceof ErrorId) {
            ErrorId that = (ErrorId) other;
            return this.id == that.id;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.id;
    }

    public String toString() {
        // Output is strings[1], then strings[0], then the id and a closing brace.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[1]);
        builder.append(strings[0]).append(this.id);
        builder.append('}');
        return builder.toString();
    }
}
