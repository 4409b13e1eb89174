package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A mutable boolean shared between threads.
 */
public class BooleanFlag extends AtomicBoolean {

    public BooleanFlag() {
    }

    public BooleanFlag(boolean value) {
        super(value);
    }
}
