package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An edit of the discovery registry (the class names that discovery found, by key): the values
 * added to it join the registry when it is committed.
 */
public class RegistryEditor {

    private static final Map<String, Set<String>> registry = new ConcurrentHashMap<String, Set<String>>();

    private final Map<String, Set<String>> added = new HashMap<String, Set<String>>();

    public void addValue(String key, String value) {
        Set<String> values = added.get(key);
        if (values == null) {
            values = new HashSet<String>();
            added.put(key, values);
        }
        values.add(value);
    }

    public void commit() {
        for (Map.Entry<String, Set<String>> entry : added.entrySet()) {
            Set<String> values = registry.get(entry.getKey());
            if (values == null) {
                registry.putIfAbsent(entry.getKey(), ConcurrentHashMap.<String>newKeySet());
                values = registry.get(entry.getKey());
            }
            values.addAll(entry.getValue());
        }
        added.clear();
    }
}
