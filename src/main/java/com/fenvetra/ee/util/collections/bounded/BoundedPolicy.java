package com.fenvetra.ee.util.collections.bounded;

/**
 * How a full cache makes room for a new entry.
 */
public enum BoundedPolicy {
    /** The least recently used entry is evicted. */
    EVICTION,
    /** The new entry is refused. */
    REJECTION
}
