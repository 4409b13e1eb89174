package com.fenvetra.ee.agent.util;

import java.io.Serializable;

/**
 * The id of a component known to the controller (a node, a business transaction, a backend),
 * or the time an entry was made: a long value compared by value.
 */
public final class ComponentId implements Serializable, Comparable<ComponentId> {

    private final long value;

    public ComponentId(long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public long getId() {
        return value;
    }

    public long getTimestamp() {
        return value;
    }

    public int compareTo(ComponentId other) {
        return Long.compare(value, other.value);
    }

    public boolean equals(Object o) {
        return o instanceof ComponentId && ((ComponentId) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return Long.toString(value);
    }
}
