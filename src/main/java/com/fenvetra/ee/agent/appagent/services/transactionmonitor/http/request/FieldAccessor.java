package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * A chain of reads from a wrapped request, each a field or a no-argument method of the object that
 * the step before it returned; the request's parameters are safe to read when the chain ends on true
 * (or on any object that is not a boolean).
 */
class FieldAccessor {

    enum AccessType {
        FIELD, METHOD
    }

    private final String[][] steps;

    /** @param steps pairs of an {@link AccessType} name and the field or method name */
    FieldAccessor(String[]... steps) {
        this.steps = steps;
    }

    boolean matches(Object target) throws ReflectionException2 {
        Object value = target;
        for (String[] step : steps) {
            if (value == null) {
                return false;
            }
            value = AccessType.METHOD.toString().equals(step[0])
                    ? ReflectionUtil.invokeMethod(value, step[1])
                    : ReflectionUtil.getFieldValue(value, step[1]);
        }
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : value != null;
    }
}
