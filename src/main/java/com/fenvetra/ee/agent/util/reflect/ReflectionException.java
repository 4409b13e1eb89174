package com.fenvetra.ee.agent.util.reflect;

/**
 * A reflective access that failed. An expected failure (the member or class does not exist in
 * this version of the instrumented library) is not worth logging; the other ones are.
 */
public class ReflectionException extends RuntimeException {

    private final boolean expected;

    public ReflectionException(String message, Throwable cause, boolean expected) {
        super(message, cause);
        this.expected = expected;
    }

    public ReflectionException(String message) {
        this(message, null, false);
    }

    /** True when the member or class was not found, which is expected while probing. */
    public boolean isNoSuchMember() {
        return expected;
    }

    public boolean isSuppressed() {
        return expected;
    }

    public boolean isSilent() {
        return expected;
    }

    public boolean isExpected() {
        return expected;
    }

    public boolean isIgnorable() {
        return expected;
    }

    public boolean isLoggingSuppressed() {
        return expected;
    }

    public boolean isLogged() {
        return expected;
    }

    public boolean isReported() {
        return expected;
    }

    public boolean isAlreadyLogged() {
        return expected;
    }
}
