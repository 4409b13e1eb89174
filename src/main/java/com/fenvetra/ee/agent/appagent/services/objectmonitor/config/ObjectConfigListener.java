package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryCacheMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountHooks;

/**
 * The object monitor's listener for the cache, instance-count and memory-object configuration in the controller's
 * configuration answers, registered by the object-monitor service. The answer as read here holds none of them, so it
 * takes nothing (the listener's defaults).
 */
public class ObjectConfigListener implements ConfigChangeListener {
    private final MemoryCacheMonitor cacheMonitor;
    private final InstanceCountHooks instanceCounter;
    private final MemoryObjectMonitor memoryManager;

    public ObjectConfigListener(MemoryCacheMonitor cacheMonitor, InstanceCountHooks instanceCounter, MemoryObjectMonitor memoryManager) {
        this.cacheMonitor = cacheMonitor;
        this.instanceCounter = instanceCounter;
        this.memoryManager = memoryManager;
    }
}
