package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringMatcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Collections;

/**
 * The switch of instance counting, which the instance-count interceptor reads, with its settings from the node
 * properties: the classes left out of counting, the heap threshold and the poll interval.
 */
public class InstanceCountHooks {
    public static volatile boolean disabled = true;

    public int heapThreshold = 80;
    public int pollInterval = 60;
    private volatile InstanceCountConfig config = InstanceCountConfig.DEFAULT;

    public InstanceCountHooks(IConfigurationChannel configChannel, Scheduler scheduler, MemoryObjectMonitor memoryManager, CommonServices eventService) {
    }

    /** Posts an information event of instance counting. */
    public static void register(CommonServices eventService, String message) {
        eventService.publishEvent(new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.MEMORY,
                Collections.<String, Object>emptyMap(), message));
    }

    public void enable() {
        disabled = false;
    }

    public void disable() {
        disabled = true;
    }

    public void hotEnable() {
        if (ObjectMonitorConfig.isInstanceCountEnabled()) {
            enable();
        }
    }

    public void hotDisable() {
        disable();
    }

    /** Leaves the listed classes out of counting. */
    public void applyFilter(String value) {
        config = new InstanceCountConfig(new HashSet<String>(Arrays.asList(StringMatcher.split(value, ""))));
    }

    public void setHeapThreshold(int heapThreshold) {
        this.heapThreshold = heapThreshold;
    }
}
