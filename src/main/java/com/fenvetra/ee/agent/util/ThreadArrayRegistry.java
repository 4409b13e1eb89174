package com.fenvetra.ee.agent.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The arrays that hold one slot for each thread, indexed by thread id, so that a thread's slots
 * can be released together when the thread is done.
 */
public final class ThreadArrayRegistry {

    private static final ThreadArrayRegistry INSTANCE = new ThreadArrayRegistry();

    private final List<Object[]> arrays = new CopyOnWriteArrayList<Object[]>();

    private ThreadArrayRegistry() {
    }

    public static ThreadArrayRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Object[] array) {
        arrays.add(array);
    }

    public void unregister(Object[] array) {
        arrays.remove(array);
    }

    /** Empties the slot of that thread in every registered array. */
    public void release(Thread thread) {
        long id = thread.getId();
        for (Object[] a : arrays) {
            if (id < a.length) {
                a[(int) id] = null;
            }
        }
    }
}
