package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorCore;

/**
 * The object monitor's listener for the memory configuration in the controller's configuration answers, registered
 * by the object-monitor service for its core. The answer as read here holds no memory configuration, so it takes
 * nothing of it (the listener's defaults).
 */
public class MemoryConfigListener implements ConfigChangeListener {
    private final MonitorCore core;

    public MemoryConfigListener(MonitorCore core) {
        this.core = core;
    }
}
