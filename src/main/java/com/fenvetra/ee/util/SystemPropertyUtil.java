/*
 * Reads a boolean setting through PropertyUtil, which gives null for an unset, empty-named or
 * security-blocked property; StringUtils then parses it with the default.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.string.StringUtils;

/**
 * Boolean settings from JVM system properties.
 */
public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.parseBoolean(PropertyUtil.getProperty(name), defaultValue);
    }
}
