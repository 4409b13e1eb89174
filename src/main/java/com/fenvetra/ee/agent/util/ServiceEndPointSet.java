package com.fenvetra.ee.agent.util;

import java.util.Arrays;

/**
 * The distinct ids of the service endpoints that a request passed through, in the order first seen.
 */
public class ServiceEndPointSet {

    private long[] ids = new long[4];
    private int size;

    public synchronized void add(long id) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) {
                return;
            }
        }
        if (size == ids.length) {
            ids = Arrays.copyOf(ids, size * 2);
        }
        ids[size++] = id;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized long[] getIds() {
        return Arrays.copyOf(ids, size);
    }
}
