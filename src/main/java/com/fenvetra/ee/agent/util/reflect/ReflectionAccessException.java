package com.fenvetra.ee.agent.util.reflect;

/**
 * The reflection failure that {@link ReflectionUtil} throws, under the name the binary-remoting
 * interceptors catch.
 */
public class ReflectionAccessException extends ReflectionException2 {

    public ReflectionAccessException(String message, Throwable cause, boolean expected) {
        super(message, cause, expected);
    }
}
