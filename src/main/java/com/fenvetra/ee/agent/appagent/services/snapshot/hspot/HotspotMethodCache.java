package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hot methods waiting to be instrumented, by class: the methods of generic classes or of the others.
 * Each flush puts one hotspot interceptor binding a class into the instrumentation session.
 */
class HotspotMethodCache {
    private static final Logger defaultLogger = Logger.getLogger(HotspotMethodCache.class);

    private final boolean generic;
    private final HotspotManager manager;
    private final Logger logger;
    private final ConcurrentHashMap<String, Set<String>> methods = new ConcurrentHashMap<String, Set<String>>();

    HotspotMethodCache(boolean generic, HotspotManager manager, Logger logger) {
        this.generic = generic;
        this.manager = manager;
        this.logger = logger != null ? logger : defaultLogger;
    }

    boolean contains(String className, String methodName) {
        Set<String> names = methods.get(className);
        return names != null && names.contains(methodName);
    }

    /** @return true when the method was not in the cache yet */
    boolean add(String className, String methodName) {
        Set<String> names = methods.get(className);
        if (names == null) {
            names = ConcurrentHashMap.newKeySet();
            Set<String> existing = methods.putIfAbsent(className, names);
            if (existing != null) {
                names = existing;
            }
        }
        return names.add(methodName);
    }

    /** @return true when the method was in the cache */
    boolean remove(String className, String methodName) {
        Set<String> names = methods.get(className);
        return names != null && names.remove(methodName);
    }

    void dump(String label) {
        logger.info(label + (generic ? " (generic) " : " ") + methods);
    }

    /** Binds the hotspot interceptor to the cached methods of each class. */
    void instrument(InstrumentationSession session) {
        for (Map.Entry<String, Set<String>> entry : methods.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                String[] names = entry.getValue().toArray(new String[0]);
                session.add(new InterceptorBinding(new ClassMatchRule(entry.getKey(), names), HotspotInterceptor.class));
            }
        }
    }

    /** Hands the cached methods of each class to the recorder of the hotspot definitions. */
    void record(DefinitionRecorder recorder) {
        for (Map.Entry<String, Set<String>> entry : methods.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                recorder.addMethods(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
        }
    }
}
