package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the components that must be cleaned up when the JVM stops; the cleanup hooks among them
 * run once, at shutdown. Components that are no longer used elsewhere are dropped.
 */
public final class AgentContext {

    private static final Logger LOG = Logger.getLogger(AgentContext.class);
    private static final AgentContext INSTANCE = new AgentContext();

    private final Set<Object> components = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    private AgentContext() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanup, "AgentCleanup"));
    }

    public static AgentContext getInstance() {
        return INSTANCE;
    }

    public void register(Object component) {
        components.add(component);
    }

    public void registerCleanupHook(CleanupHook hook) {
        components.add(hook);
    }

    /** Runs each registered cleanup hook; one that fails does not stop the others. */
    void cleanup() {
        List<Object> current;
        synchronized (components) {
            current = new ArrayList<>(components);
        }
        for (Object c : current) {
            if (c instanceof CleanupHook) {
                try {
                    ((CleanupHook) c).run();
                } catch (Throwable t) {
                    LOG.warn("Cleanup of " + c + " failed", t);
                }
            }
        }
    }
}
