package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of collection capture: whether it is on, and its count and depth limits. The static values
 * hold until collection monitoring runs; the running state then takes each changed property by its name.
 */
public class CollectionsState {
    public static volatile boolean enabled;
    public static volatile int countLimit = 30;
    public static volatile int depthLimit = 30;

    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
