package com.fenvetra.ee.util.collections;

/**
 * The settings of a reference map ({@link ReferenceCache}): how it holds its keys and values, and
 * how it compares keys.
 */
public final class ConcurrentReferenceHashMap {

    /** How an entry's key or value is held. */
    public enum ReferenceType {
        /** Held until removed. */
        STRONG,
        /** Dropped once nothing else holds it. */
        WEAK
    }

    /** Options of the map. */
    public enum Option {
        /** Keys are the same when they are the same object, not when they are equal. */
        IDENTITY_COMPARISONS
    }

    private ConcurrentReferenceHashMap() {
    }
}
