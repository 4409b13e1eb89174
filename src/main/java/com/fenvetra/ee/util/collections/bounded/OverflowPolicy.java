package com.fenvetra.ee.util.collections.bounded;

/**
 * What a bounded set does with an element beyond its bound.
 */
public enum OverflowPolicy {
    /** The element is not added. */
    DEFAULT
}
