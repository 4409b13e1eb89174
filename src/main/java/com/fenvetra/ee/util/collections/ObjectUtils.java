package com.fenvetra.ee.util.collections;

import java.util.Map;

/**
 * Equality that allows nulls.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null, or both are non-null and equal. */
    public static boolean nullSafeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(Object a, Object b) {
        return nullSafeEquals(a, b);
    }

    public static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b) {
        return nullSafeEquals(a, b);
    }
}
