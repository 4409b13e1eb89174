package com.fenvetra.ee.util;

/**
 * Defaults for values that may be missing.
 */
public final class NullSafe {

    private NullSafe() {
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
