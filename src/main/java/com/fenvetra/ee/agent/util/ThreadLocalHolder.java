package com.fenvetra.ee.agent.util;

/**
 * A value for each thread that can be read for another thread and set for the current one.
 */
public interface ThreadLocalHolder<T> {

    T getFor(Thread thread);

    void set(T value);
}
