package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A managed resource of the app server (a connection or thread pool) whose properties the JMX rules fill;
 * each kind of resource, loaded by name, says when it has reached its limit.
 */
public abstract class AManagedObject {
    protected final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();

    public void setValue(String property, int value) {
        values.put(property, value);
    }

    public abstract boolean isLimitReached();

    public abstract String getLimitMessage(String name);
}
