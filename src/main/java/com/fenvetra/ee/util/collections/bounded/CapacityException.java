package com.fenvetra.ee.util.collections.bounded;

/**
 * Thrown by a bounded collection whose policy is {@link BoundsPolicy#EXCEPTION_IF_BOUND_EXCEEDED}.
 */
public class CapacityException extends RuntimeException {

    public CapacityException(String message) {
        super(message);
    }
}
