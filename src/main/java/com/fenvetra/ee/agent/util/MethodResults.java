package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BeginResultWrapper;

/**
 * The result that an entry-point interceptor's method begin hands to its method end: a Byte of
 * action flags (0x01 request tracked, 0x02 session tracked, 0x04 service endpoint tracked,
 * 0x08 transient discovery pending), possibly wrapped with whether the entry point was matched.
 */
public final class MethodResults {

    private MethodResults() {
    }

    /** The flags as a Byte, or null when there is nothing for the method end to do. */
    public static Byte encode(boolean endpointTracked, boolean discoveryPending, boolean contextChanged,
            boolean transactionStarted) {
        int flags = 0;
        if (transactionStarted) {
            flags |= 0x03;
        } else if (contextChanged) {
            flags |= 0x01;
        }
        if (endpointTracked) {
            flags |= 0x04;
        }
        if (discoveryPending) {
            flags |= 0x08;
        }
        return flags == 0 ? null : Byte.valueOf((byte) flags);
    }

    /** The begin result, marked as that of a matched entry point when it was one. */
    public static Object wrap(Object beginResult, boolean matched) {
        return matched ? new Matched(beginResult) : beginResult;
    }

    public static Object combine(Object beginResult, boolean matched) {
        return wrap(beginResult, matched);
    }

    /** A begin result of a matched entry point; the method end unwraps it. */
    public static final class Matched implements BeginResultWrapper {

        private final Object beginResult;

        Matched(Object beginResult) {
            this.beginResult = beginResult;
        }

        public Object getBeginResult() {
            return beginResult;
        }
    }
}
