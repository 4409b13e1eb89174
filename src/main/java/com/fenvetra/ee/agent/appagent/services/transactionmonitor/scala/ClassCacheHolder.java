package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Each thread's cache of loaded classes, by class loader and class name.
 */
final class ClassCacheHolder extends ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> {

    @Override
    protected Map<ClassLoader, Map<String, WeakReference<Class<?>>>> initialValue() {
        return new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();
    }
}
