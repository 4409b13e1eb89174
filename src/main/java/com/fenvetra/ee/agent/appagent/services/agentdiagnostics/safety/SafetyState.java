package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.spi.ConfigSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The count of interceptor failures that the safety dispatcher recorded, against the limit of
 * {@link SafetyConfig}.
 */
class SafetyState {

    private final Counters counters = new Counters();

    SafetyState(ConfigSource source) {
    }

    boolean isWithinLimit() {
        SafetyConfig config = SafetyConfig.getInstance();
        return !config.hasLimit() || counters.getCounter().get() < config.getLimit();
    }

    String getLimitDescription() {
        return String.valueOf(SafetyConfig.getInstance().getLimit());
    }

    Counters getCounters() {
        return counters;
    }

    /** The recorded failures. */
    static class Counters {

        private final AtomicInteger counter = new AtomicInteger();

        AtomicInteger getCounter() {
            return counter;
        }
    }
}
