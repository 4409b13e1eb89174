package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interceptor classes bound by name, so that the engine can create the instance for a binding
 * that names only the class.
 */
public class InterceptorClassRegistryBoot {
    private static final Map<String, Class> classes = new ConcurrentHashMap<String, Class>();

    public static void bindClass(String name, Class interceptorClass) {
        classes.put(name, interceptorClass);
    }

    public static Class lookupClass(String name) {
        return classes.get(name);
    }
}
