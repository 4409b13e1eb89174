package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Turns the values read from a web-service request into the strings that name it.
 */
public final class RequestDescriptor {
    private RequestDescriptor() {
    }

    /** The value's text, or null for no value. */
    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /** The value's text, or the empty string for no value. */
    public static String normalize(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The address's text, or the empty string for no address. */
    public static String formatAddress(Object address) {
        return normalize(address);
    }
}
