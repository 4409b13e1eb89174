package com.fenvetra.ee.agent.util.scrub;

/**
 * The kinds of data that scrub rules apply to.
 */
public final class SensitiveDataConfig {

    /** What a rule's pattern is matched against: the names of these values. */
    public enum Type {
        SYSTEM_PROPERTIES,
        ENVIRONMENT_VARIABLES
    }

    private SensitiveDataConfig() {
    }
}
