package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A mutable int that can be kept in a map and counted up from several threads.
 */
public final class BoxedInt {

    private final AtomicInteger value;

    public BoxedInt(int value) {
        this.value = new AtomicInteger(value);
    }

    public int getValue() {
        return value.get();
    }

    public int increment() {
        return value.incrementAndGet();
    }

    public int incrementAndGet() {
        return increment();
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
