package com.fenvetra.ee.util.collections;

import java.util.Objects;

/**
 * Null-safe equality.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean mapsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
