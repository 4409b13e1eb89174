package com.fenvetra.ee.agent.util;

/**
 * A value for each thread. Unlike a plain thread-local, all threads' values can be dropped at
 * once ({@link #removeAll()}), when the component that set them is reset.
 */
public class ObjectPool<T> extends ThreadLocal<T> {

    private volatile int generation;
    private final ThreadLocal<Integer> seen = new ThreadLocal<>();

    public T get() {
        Integer g = seen.get();
        if (g != null && g != generation) {
            super.remove();
            seen.remove();
        }
        return super.get();
    }

    public void set(T value) {
        super.set(value);
        seen.set(generation);
    }

    /** Drops the values of every thread; each thread sees its value gone at its next get. */
    public void removeAll() {
        generation++;
        super.remove();
        seen.remove();
    }

    public void clear() {
        remove();
    }
}
