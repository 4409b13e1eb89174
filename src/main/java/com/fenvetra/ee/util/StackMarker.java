package com.fenvetra.ee.util;

/**
 * Captures the stack of the point where it is made, for logging; never thrown.
 */
public class StackMarker extends Throwable {

    public StackMarker() {
        super(null, null, false, true);
    }
}
