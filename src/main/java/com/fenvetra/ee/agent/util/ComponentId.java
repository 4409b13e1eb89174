package com.fenvetra.ee.agent.util;

/**
 * A long value kept in a map: the id of a component, or the time an entry was made.
 */
public class ComponentId {

    private final long value;

    public ComponentId(long value) {
        this.value = value;
    }

    public long getId() {
        return value;
    }

    public long getTimestamp() {
        return value;
    }

    public Long getValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof ComponentId && ((ComponentId) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
