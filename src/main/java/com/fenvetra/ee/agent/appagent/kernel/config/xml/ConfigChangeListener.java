package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which service each property of the agent XML file and the controller's node properties belongs
 * to, and which keys the key/value config store listens for.
 */
public class ConfigChangeListener {
    private final Map<String, String> serviceByProperty = new ConcurrentHashMap<String, String>();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    /** Notes a key of the key/value config store. */
    public void addKey(String key) {
        keys.add(key);
    }

    public void registerProperty(String serviceName, String name) {
        serviceByProperty.put(name, serviceName);
    }

    /** @return the service that registered the property, or null */
    public String getServiceName(String name) {
        return serviceByProperty.get(name);
    }
}
