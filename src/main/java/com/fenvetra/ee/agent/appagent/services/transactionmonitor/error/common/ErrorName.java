/*
 * Identifies an error by its name string, with equality and hash code taken from the name, so two
 * ErrorName objects built from equal strings are equal and hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;

public class ErrorName implements ErrorKey {
    private static final String[] strings;
    /**
     * Neither final nor private; changing it after the object is used as a map key would make
     * lookups miss. A null name makes hashCode throw, and makes equals throw when called on that
     * object.
     */
    String name;

    static {
        strings = new String[]{decode(""), decode("")};
    }

    // each character is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; index < length; index++) {
            chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 15 : index % 5 == 1 ? 97 : index % 5 == 2 ? 45 : index % 5 == 3 ? 58 : 45));
        }
        return new String(chars).intern();
    }

    public ErrorName(String name) {
        this.name = name;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ErrorName)) {
            return false;
        } else {
            ErrorName that = (ErrorName) other;
            if (!this.name.equals(that.name)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int hashCode() {
        return this.name.hashCode();
    }

    public String toString() {
        // Output is strings[0], then strings[1], then the name, a single quote and a closing
        // bracket.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[0]);
        builder.append(strings[1]).append(this.name).append('\'');
        builder.append(']');
        return builder.toString();
    }
}
