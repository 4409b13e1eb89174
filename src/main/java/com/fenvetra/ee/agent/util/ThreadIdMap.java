package com.fenvetra.ee.agent.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A value for each thread whose id is below a limit, kept in an array indexed by thread id: a
 * lookup without hashing. Threads with higher ids have no slot.
 */
public class ThreadIdMap<T> {

    private final T[] values;

    @SuppressWarnings("unchecked")
    public ThreadIdMap(Class<T> type, int limit) {
        values = (T[]) Array.newInstance(type, limit);
    }

    public T get(Thread thread) {
        long id = thread.getId();
        return id < values.length ? values[(int) id] : null;
    }

    /** Stores the value in the thread's slot; false when the thread's id has none. */
    public boolean put(Thread thread, T value) {
        long id = thread.getId();
        if (id >= values.length) {
            return false;
        }
        values[(int) id] = value;
        return true;
    }

    public void clear() {
        Arrays.fill(values, null);
    }
}
