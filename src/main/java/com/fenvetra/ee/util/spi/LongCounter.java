package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A mutable long shared between threads: a counter, an id source or a timestamp.
 */
public class LongCounter extends AtomicLong {

    public LongCounter() {
    }

    public LongCounter(long value) {
        super(value);
    }

    public long increment() {
        return incrementAndGet();
    }

    /** The next id: the counter, incremented. */
    public long nextValue() {
        return incrementAndGet();
    }

    public long getValue() {
        return get();
    }

    public void setValue(long value) {
        set(value);
    }
}
