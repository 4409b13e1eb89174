package com.fenvetra.ee.agent.util;

import java.io.Serializable;

/**
 * The id of a component known to the controller (a node, a business transaction, a backend):
 * a long value compared by value.
 */
public final class ComponentId implements Serializable, Comparable<ComponentId> {

    private final long value;

    public ComponentId(long value) {
        this.value = value;
    }

    public long getValue() {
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
