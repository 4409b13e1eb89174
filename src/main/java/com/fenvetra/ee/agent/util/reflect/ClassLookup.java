package com.fenvetra.ee.agent.util.reflect;

/**
 * Finds a class by name as another class sees it: through that class's loader, without
 * initializing it.
 */
public final class ClassLookup {

    private ClassLookup() {
    }

    public static Class<?> findClass(Class<?> context, String name) throws ClassNotFoundException {
        return Class.forName(name, false, context.getClassLoader());
    }
}
