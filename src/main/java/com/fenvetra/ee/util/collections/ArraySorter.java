package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/**
 * Sorts arrays of samples in place.
 */
public final class ArraySorter {

    private ArraySorter() {
    }

    public static void sort(double[] values) {
        Arrays.sort(values);
    }

    /** Sorts the first count values. */
    public static void sort(double[] values, int from, int count) {
        Arrays.sort(values, from, from + count);
    }
}
