package com.fenvetra.ee.util;

/**
 * Hands out the shared helpers of the error collectors.
 */
public final class CollectorFactory {

    private static final StackTraceSerializer SERIALIZER = new StackTraceSerializer();

    private CollectorFactory() {
    }

    public static StackTraceSerializer getSerializer() {
        return SERIALIZER;
    }
}
