package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * One {@link EventHandler} method registered for a config property. The object that owns the
 * method is held weakly: once it is gone the listener is no longer alive and the registry drops it.
 */
public class ConfigEventListener {
    private final Method method;
    private final ValueConverter converter;
    private final WeakReference<Object> target;
    private final String postfix;
    private final String sourceName;

    public ConfigEventListener(Method method, ValueConverter converter, Object target, String postfix,
                               String sourceName, ReferenceQueue<Object> queue) {
        this.method = method;
        this.converter = converter;
        this.target = new WeakReference<Object>(target, queue);
        this.postfix = postfix;
        this.sourceName = sourceName;
        method.setAccessible(true);
    }

    public boolean isAlive() {
        return target.get() != null;
    }

    /** Converts the value and calls the method with it. */
    public void handle(String value) throws Exception {
        Object obj = target.get();
        if (obj != null) {
            method.invoke(obj, converter.convert(value));
        }
    }

    public String getSummary() {
        return sourceName + "." + method.getName() + (postfix.length() == 0 ? "" : " " + postfix);
    }

    public static String describe(ConfigEventListener listener) {
        return listener.getSummary();
    }
}
