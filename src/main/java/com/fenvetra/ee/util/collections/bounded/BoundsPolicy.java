package com.fenvetra.ee.util.collections.bounded;

/**
 * What a bounded collection does with an element that would pass its bound.
 */
public enum BoundsPolicy {
    /** Refuse it with an exception. */
    EXCEPTION_IF_BOUND_EXCEEDED,
    /** Refuse it silently. */
    SILENT_FAIL_BOUND_EXCEEDED,
    /** Refuse it and log a warning. */
    WARN_IF_BOUND_EXCEEDED,
    /** Refuse it and run the collection's action. */
    CALL_ACTION_IF_BOUND_EXCEEDED
}
