package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects kept by their class: at most one object of each class.
 */
public class ObjectStore {

    private final ConcurrentHashMap<Class<?>, Object> objects = new ConcurrentHashMap<Class<?>, Object>();
    private final AgentLogger logger;

    ObjectStore(AgentLogger logger) {
        this.logger = logger;
    }

    /** The object of that class, or null. */
    public Object get(Class<?> type) {
        return objects.get(type);
    }

    /** Keeps the object under its class, in place of the one kept before. */
    public void put(Object object) {
        Object old = objects.put(object.getClass(), object);
        if (old != null && logger != null && logger.isDebugEnabled()) {
            logger.debug("Replaced " + old + " by " + object);
        }
    }
}
