package com.fenvetra.ee.util.reflect;

/**
 * Names of classes as the agent reports them.
 */
public final class ClassNameUtil {

    private ClassNameUtil() {
    }

    public static String getClassName(Class<?> clazz) {
        return clazz.getName();
    }

    public static String getSimpleName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /** The name in source form: an array as its component type followed by []. */
    public static String getTypeName(Class<?> clazz) {
        return clazz.getTypeName();
    }
}
