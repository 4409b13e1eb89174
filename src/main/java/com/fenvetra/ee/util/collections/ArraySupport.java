/*
 * Sets every slot of an object array to one value through Arrays.fill.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/**
 * Bulk operations on arrays.
 */
public final class ArraySupport {

    private ArraySupport() {
    }

    public static void fill(Object[] array, Object value) {
        Arrays.fill(array, value);
    }
}
