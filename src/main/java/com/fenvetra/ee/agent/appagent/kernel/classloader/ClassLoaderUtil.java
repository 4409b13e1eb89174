package com.fenvetra.ee.agent.appagent.kernel.classloader;

/**
 * Class lookups of the agent's own class loader.
 */
public final class ClassLoaderUtil {

    private ClassLoaderUtil() {
    }

    /** Whether the agent's loader finds the class of the dotted name (without initializing it). */
    public static boolean isAvailable(String className) {
        try {
            Class.forName(className, false, ClassLoaderUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
