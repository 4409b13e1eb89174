/*
 * Builds bracketed, comma-separated text for arrays and collections. Each element is formatted by
 * a recursive call, so nested arrays and collections are expanded too; any other object falls back
 * to String.valueOf.
 */
package com.fenvetra.ee.util.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Formats arrays (of objects or primitives) and collections as "[a, b, c]" for logs and reports.
 */
public final class ArrayFormatter {

    private ArrayFormatter() {
    }

    /**
     * Collections go to the bounded overload with no real limit, and arrays are walked through
     * reflection so primitive arrays work too. For example, new Object[]{1, new int[]{2, 3}} gives
     * "[1, [2, 3]]".
     */
    public static String format(Object arrayOrCollection) {
        if (arrayOrCollection == null) {
            return "null";
        }
        if (arrayOrCollection instanceof Collection) {
            return format((Collection<?>) arrayOrCollection, Integer.MAX_VALUE);
        }
        if (!arrayOrCollection.getClass().isArray()) {
            return String.valueOf(arrayOrCollection);
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0, n = Array.getLength(arrayOrCollection); i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(format(Array.get(arrayOrCollection, i)));
        }
        return sb.append(']').toString();
    }

    /** The first maxItems elements, and "..." when some were left out. */
    public static String format(Collection<?> items, int maxItems) {
        StringBuilder sb = new StringBuilder("[");
        Iterator<?> it = items.iterator();
        // The next element is fetched before the limit check, so the ellipsis appears only when an
        // element past the limit really exists. With maxItems 2, [a, b, c] gives "[a, b, ...]"
        // while [a, b] gives "[a, b]".
        for (int i = 0; it.hasNext(); i++) {
            Object item = it.next();
            if (i == maxItems) {
                sb.append(", ...");
                break;
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(format(item));
        }
        return sb.append(']').toString();
    }

    public static long[] toLongArray(Collection<Long> values) {
        long[] result = new long[values.size()];
        int i = 0;
        for (Long value : values) {
            // A null element fails when unboxed and throws NullPointerException.
            result[i++] = value;
        }
        return result;
    }
}
