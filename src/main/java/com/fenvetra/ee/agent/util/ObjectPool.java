package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A value for each thread. Unlike a plain thread-local, all threads' values can be dropped at
 * once ({@link #removeAll()}), when the component that set them is reset, and one thread's value
 * can be read or dropped from another thread (to hand it to a child thread, or to clean up after
 * a thread that is gone).
 */
public class ObjectPool<T> extends ThreadLocal<T> implements ThreadScoped, ThreadLocalHolder<T> {

    private volatile int generation;
    private final ThreadLocal<Slot<T>> slots = new ThreadLocal<>();
    private final Map<Thread, Slot<T>> byThread = Collections.synchronizedMap(new WeakHashMap<Thread, Slot<T>>());

    private static final class Slot<T> {
        volatile int generation;
        volatile T value;

        Slot(int generation, T value) {
            this.generation = generation;
            this.value = value;
        }
    }

    private Slot<T> current(boolean create) {
        Slot<T> s = slots.get();
        if (s == null || s.generation != generation) {
            if (!create) {
                return null;
            }
            s = new Slot<T>(generation, initialValue());
            slots.set(s);
            byThread.put(Thread.currentThread(), s);
        }
        return s;
    }

    public T get() {
        return current(true).value;
    }

    public void set(T value) {
        current(true).value = value;
    }

    public void remove() {
        slots.remove();
        byThread.remove(Thread.currentThread());
    }

    /** The value of that thread, or null when it has none. */
    public T getFor(Thread thread) {
        Slot<T> s = byThread.get(thread);
        return s == null || s.generation != generation ? null : s.value;
    }

    /** Drops the value of that thread; that thread gets a fresh one at its next get. */
    public void removeFor(Thread thread) {
        Slot<T> s = byThread.remove(thread);
        if (s != null) {
            s.generation = -1;
            s.value = null;
        }
    }

    /** Drops the values of every thread; each thread sees its value gone at its next get. */
    public void removeAll() {
        generation++;
        byThread.clear();
        slots.remove();
    }

    public void clearAll() {
        removeAll();
    }

    public void clearAllThreads() {
        removeAll();
    }

    public void resetAll() {
        removeAll();
    }

    public void clear() {
        remove();
    }
}
