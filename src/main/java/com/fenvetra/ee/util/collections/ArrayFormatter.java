package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Text forms of arrays and lists for the agent's log.
 */
public final class ArrayFormatter {

    private ArrayFormatter() {
    }

    /** An array as its items, nested arrays included; any other object as its text. */
    public static String format(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.toString((long[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        return String.valueOf(value);
    }

    /** At most max items of the list, and how many were left out. */
    public static String format(List<?> items, int max) {
        if (items.size() <= max) {
            return items.toString();
        }
        return items.subList(0, max) + " (+" + (items.size() - max) + ")";
    }

    public static long[] toLongArray(Collection<Long> values) {
        return CollectionUtil.toLongArray(values);
    }
}
