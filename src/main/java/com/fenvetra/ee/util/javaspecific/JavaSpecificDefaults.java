package com.fenvetra.ee.util.javaspecific;

/**
 * Defaults shared by the agent's records.
 */
public final class JavaSpecificDefaults {

    /** A long id or time that has not been set. */
    public static final long UNSET = -1L;

    private JavaSpecificDefaults() {
    }
}
