package com.fenvetra.ee.agent.util.reflect;

/**
 * The reflection failure that {@link ReflectionUtil} throws, under the name most callers catch.
 */
public class ReflectionException2 extends ReflectionException {

    public ReflectionException2(String message, Throwable cause, boolean expected) {
        super(message, cause, expected);
    }
}
