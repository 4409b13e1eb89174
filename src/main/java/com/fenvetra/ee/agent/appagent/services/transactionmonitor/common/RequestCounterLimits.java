package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.EnumMap;
import java.util.Map;

/**
 * The limits of the request counters of each type: how many requests may be counted at once, and how many in one
 * minute. A type without a configured limit has none.
 */
final class RequestCounterLimits {

    private static final Map<RequestCounter.Type, Integer> concurrencyLimits =
            new EnumMap<RequestCounter.Type, Integer>(RequestCounter.Type.class);
    private static final Map<RequestCounter.Type, Integer> windowLimits =
            new EnumMap<RequestCounter.Type, Integer>(RequestCounter.Type.class);

    private RequestCounterLimits() {
    }

    /** Drops the limits counted so far, so that the counters take the configured ones again. */
    static synchronized void reload() {
        concurrencyLimits.clear();
        windowLimits.clear();
    }

    static synchronized int getConcurrencyLimit(RequestCounter.Type type) {
        Integer limit = concurrencyLimits.get(type);
        return limit == null ? Integer.MAX_VALUE : limit;
    }

    static synchronized int getWindowLimit(RequestCounter.Type type) {
        Integer limit = windowLimits.get(type);
        return limit == null ? Integer.MAX_VALUE : limit;
    }
}
