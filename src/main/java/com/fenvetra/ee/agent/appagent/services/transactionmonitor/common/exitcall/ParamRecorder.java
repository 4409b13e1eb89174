package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.util.javaspecific.BoundedMap;

/**
 * Hands the correlation id of a custom asynchronous exit call to its receiver: the exit call records the value of its
 * configured parameter with the id of the calling transaction, and the receiver that gets the same value takes the id.
 */
public final class ParamRecorder {
    private static final BoundedMap<Object, String> recorded = new BoundedMap<Object, String>();

    private ParamRecorder() {
    }

    public static void record(Object value, String correlationId) {
        recorded.put(value, correlationId);
    }

    /** @return the correlation id recorded with the value, or null; the id is taken once */
    public static String recordValue(Object value) {
        return recorded.remove(value);
    }
}
