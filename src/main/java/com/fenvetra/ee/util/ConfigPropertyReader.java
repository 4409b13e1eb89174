/*
 * Turns string properties into typed settings: value trims the raw text and treats blank text as
 * missing, each get overload parses it for its type, and invalid logs a warning before the default
 * is returned. getNonNegativeInt builds on the int get and adds a range check.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

/**
 * Reads typed settings from a service's configuration properties; a missing value gives the
 * default, an invalid one gives the default and a warning.
 */
public class ConfigPropertyReader {

    /**
     * May be null, in which case every key reads as missing.
     */
    private final Map<String, String> properties;

    public ConfigPropertyReader(Map<String, String> properties) {
        this.properties = properties;
    }

    private String value(String key) {
        String v = properties == null ? null : properties.get(key);
        // Surrounding spaces are dropped, so " 42 " parses as 42.
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static void invalid(AgentLogger log, String key, String value) {
        if (log != null) {
            log.warn("Invalid value " + value + " of " + key + "; the default is kept");
        }
    }

    public String get(String key, String defaultValue, AgentLogger log) {
        String v = value(key);
        return v != null ? v : defaultValue;
    }

    public boolean get(String key, boolean defaultValue, AgentLogger log) {
        String v = value(key);
        if (v == null) {
            return defaultValue;
        }
        // Only true or false, in any case, is accepted; "yes" or "1" gives a warning and the
        // default.
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
            invalid(log, key, v);
            return defaultValue;
        }
        return Boolean.parseBoolean(v);
    }

    public int get(String key, int defaultValue, AgentLogger log) {
        String v = value(key);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            invalid(log, key, v);
            return defaultValue;
        }
    }

    /** An int setting that must not be negative. */
    public int getNonNegativeInt(String key, int defaultValue, AgentLogger log) {
        // A malformed value was already warned about and replaced here; a negative default is
        // warned about again and still returned.
        int v = get(key, defaultValue, log);
        if (v < 0) {
            invalid(log, key, String.valueOf(v));
            return defaultValue;
        }
        return v;
    }
}
