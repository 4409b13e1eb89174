package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interceptor instances registered by class name, for interceptors that are looked up by name
 * rather than bound by id.
 */
public class InterceptorClassRegistry {
    private static final Map<String, Object> instances = new ConcurrentHashMap<String, Object>();

    public static void register(String className, Object interceptor) {
        instances.put(className, interceptor);
    }

    public static Object lookup(String className) {
        return instances.get(className);
    }
}
