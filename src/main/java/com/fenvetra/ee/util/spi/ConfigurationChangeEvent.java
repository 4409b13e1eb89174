package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A mutable int, shared between threads: a counter, a limit or a setting that changes at runtime.
 */
public class ConfigurationChangeEvent extends AtomicInteger {

    public ConfigurationChangeEvent() {
    }

    public ConfigurationChangeEvent(int value) {
        super(value);
    }

    public int getValue() {
        return get();
    }

    public int getCount() {
        return get();
    }

    public int getTotal() {
        return get();
    }

    public int getState() {
        return get();
    }

    public int getCapacity() {
        return get();
    }

    public void setValue(int value) {
        set(value);
    }

    public void setCount(int value) {
        set(value);
    }

    public int add(int delta) {
        return addAndGet(delta);
    }

    public int update(int delta) {
        return addAndGet(delta);
    }

    public int increment() {
        return incrementAndGet();
    }

    public int decrement() {
        return decrementAndGet();
    }

    /** Adds a recorded amount; {@link #getRecorded()} is the total since the last reset. */
    public int record(int amount) {
        return addAndGet(amount);
    }

    public int getRecorded() {
        return get();
    }

    /** The value, replaced by the given one. */
    public int count(int newValue) {
        return getAndSet(newValue);
    }

    public void reset() {
        set(0);
    }

    public void clear() {
        set(0);
    }
}
