package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A value shared between threads, replaced as a whole.
 */
public class ValueHolder<T> extends AtomicReference<T> {

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        super(value);
    }
}
