package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

/**
 * The choice of local POJO frameworks whose entry points the POJO monitor adds: all that the
 * registry holds, or none. A choice's value is the list of registry keys it stands for.
 */
public enum POJOFramework {
    ALL("all"),
    NONE("none");

    private final String value;

    POJOFramework(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The choice named by a configuration word, ignoring case; null when none is. */
    public static POJOFramework getEnumValue(String word) {
        for (POJOFramework framework : values()) {
            if (framework.value.equalsIgnoreCase(word.trim()) || framework.name().equalsIgnoreCase(word.trim())) {
                return framework;
            }
        }
        return null;
    }
}
