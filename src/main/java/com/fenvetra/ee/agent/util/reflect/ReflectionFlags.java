/*
 * Named parameter-type and argument arrays for the reflective calls in ReflectionUtil, so a lookup
 * such as findMethod(c, name, STRING_PARAM) need not build its own array. Each alias field is
 * assigned the first field of its group, so every group names one array instance; for example
 * EMPTY_TYPES == NO_PARAMETER_TYPES holds, as does STRING_PARAM == LOOKUP_FLAGS.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.util.Map;

/**
 * Parameter-type and argument arrays shared by the reflective callers.
 */
public final class ReflectionFlags {

    /**
     * Zero-length arrays cannot be changed, so one instance can serve as the argument list and
     * parameter types of every no-argument call.
     */
    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final Object[] EMPTY_ARGUMENTS = EMPTY_ARGS;
    public static final Object[] NO_ARGUMENTS = EMPTY_ARGS;
    public static final Class[] EMPTY_TYPES = new Class[0];
    public static final Class[] EMPTY_CLASS_ARRAY = EMPTY_TYPES;
    public static final Class[] EMPTY_PARAMETER_TYPES = EMPTY_TYPES;
    public static final Class[] NO_PARAMETER_TYPES = EMPTY_TYPES;

    public static final Class[] STRING_PARAM = { String.class };
    public static final Class[] STRING_PARAMETER = STRING_PARAM;
    public static final Class[] STRING_PARAMETER_TYPES = STRING_PARAM;
    public static final Class[] STRING_PARAM_TYPES = STRING_PARAM;
    public static final Class[] ONE_STRING = STRING_PARAM;
    public static final Class[] ONE_PARAM = STRING_PARAM;
    public static final Class[] DEFAULT = STRING_PARAM;
    public static final Class[] defaultFlags = STRING_PARAM;
    public static final Class[] stringParam = STRING_PARAM;
    public static final Class[] LOOKUP_FLAGS = STRING_PARAM;

    public static final Class[] TWO_STRING_PARAMS = { String.class, String.class };
    public static final Class[] STRING_STRING_PARAMS = TWO_STRING_PARAMS;
    public static final Class[] STRING_PAIR_TYPES = TWO_STRING_PARAMS;
    public static final Class[] TWO_PARAMS = TWO_STRING_PARAMS;
    public static final Class[] twoStringParams = TWO_STRING_PARAMS;

    /**
     * Types of a (String, Object) method. DEFAULT_FLAGS names this pair, while DEFAULT and
     * defaultFlags above name the single String array.
     */
    public static final Class[] STRING_AND_OBJECT = { String.class, Object.class };
    public static final Class[] STRING_OBJECT_PARAMS = STRING_AND_OBJECT;
    public static final Class[] DEFAULT_FLAGS = STRING_AND_OBJECT;

    /**
     * Primitive int: ReflectionUtil's exact lookup needs a method declared with int, while its
     * fallback boxes both sides, so a method declared with Integer also matches.
     */
    public static final Class[] INT_PARAM = { int.class };
    public static final Class[] INT_PARAM_TYPES = INT_PARAM;
    public static final Class[] BOOLEAN_PARAM = { boolean.class };
    public static final Class[] booleanParam = BOOLEAN_PARAM;
    public static final Class[] SINGLE_CLASS_PARAMETER = { Class.class };
    public static final Class[] CALLBACK_PARAM_TYPES = { Object.class };
    public static final Class[] paramTypes = CALLBACK_PARAM_TYPES;
    public static final Class[] setterSignature = { Map.class };

    private ReflectionFlags() {
    }
}
