package com.fenvetra.ee.util.reflect;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Class names, the loaders that define classes, and instances made through a given loader.
 */
public final class ClassLoaders {

    private ClassLoaders() {
    }

    public static String getClassName(Class<?> clazz) {
        return clazz.getName();
    }

    /** The class name without its package (nested classes keep their outer name). */
    public static String getShortClassName(Class<?> clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getShortName(Class<?> clazz) {
        return getShortClassName(clazz);
    }

    public static String getSimpleName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static boolean isArrayType(Class<?> clazz) {
        return clazz.isArray();
    }

    public static String describe(Class<?> clazz) {
        return ReflectionUtil.describeClass(clazz);
    }

    /** The loader of a class, or of an object's class; the system loader for bootstrap classes. */
    public static ClassLoader getClassLoader(Object o) {
        Class<?> clazz = o instanceof Class ? (Class<?>) o : o.getClass();
        ClassLoader loader = clazz.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /** The class name of the loader that defined the class. */
    public static String getLoaderName(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        return loader == null ? "" : loader.getClass().getName();
    }

    public static String describeClassLoader(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        return clazz.getName() + " loaded by " + (loader == null ? "the bootstrap loader" : loader.toString());
    }

    /** A key that tells apart classes of one name in different loaders. */
    public static String keyFor(Class<?> clazz) {
        return clazz.getName() + "@" + System.identityHashCode(clazz.getClassLoader());
    }

    /** A new instance of the class of that name as the given loader defines it. */
    public static Object createInstance(ClassLoader loader, Class<?> clazz) {
        try {
            return Class.forName(clazz.getName(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
