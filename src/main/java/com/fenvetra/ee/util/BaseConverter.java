package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Converts a value of the instrumented application into the form the agent reports: directly
 * when it is of the target type, reflectively otherwise.
 */
public abstract class BaseConverter<T> {

    private final Class<T> targetType;

    protected BaseConverter(Class<T> targetType) {
        this.targetType = targetType;
    }

    protected boolean isTargetInstance(Object value) {
        return targetType.isInstance(value);
    }

    /** Calls the value's method of that name without arguments. */
    protected Object invokeByName(Object value, String methodName) {
        return ReflectionUtil.invokeMethod(value, methodName);
    }

    public abstract Object convert(Object value);
}
