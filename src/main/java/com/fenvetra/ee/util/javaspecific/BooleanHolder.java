/*
 * Wraps one boolean in a volatile field, so a value set on one thread is visible to later gets on
 * any other thread.
 */
package com.fenvetra.ee.util.javaspecific;

/**
 * A mutable boolean shared between threads.
 */
public class BooleanHolder {

    private volatile boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
