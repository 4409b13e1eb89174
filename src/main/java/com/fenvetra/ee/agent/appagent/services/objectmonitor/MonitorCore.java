package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheMethodTracer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.EventTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ObjectTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ReferenceCache;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object monitor's core, made when the service starts: the tracker of the objects that the controller asks
 * for, the counter of instance creations, the controller's level and method rules, and the memory monitor with
 * the registry of the configured caches. A hot disable stops the trackers and the memory monitor; a hot enable
 * starts the trackers again.
 */
public class MonitorCore {
    private static final Logger logger = Logger.getLogger(MonitorCore.class);
    private static final int EVENT_INTERVAL_SECONDS = 60;

    private final BciEngineService bciEngine;
    private final MemoryMonitor memoryMonitor;
    private final ObjectTracker objectTracker;
    private final EventTracker eventTracker;
    private final Rules levelRules = new Rules();
    private final Rules methodRules = new Rules();

    public MonitorCore(MemoryObjectMonitor memoryManager, Scheduler scheduler, CommonServices eventService,
                       BciEngineService bciEngine, AgentBinding serviceContext) {
        this.bciEngine = bciEngine;
        this.memoryMonitor = new MemoryMonitor(this);
        this.memoryMonitor.setCacheRegistry(new CacheMethodTracer(bciEngine));
        ReferenceCache cache = new ReferenceCache(30, 60, CollectionsRegistry.maxLimit, 60, scheduler, logger);
        this.objectTracker = new ObjectTracker(cache, logger, memoryMonitor);
        this.eventTracker = new EventTracker(logger, memoryMonitor);
        hotEnable();
    }

    public ObjectTracker getObjectTracker() {
        return objectTracker;
    }

    public EventTracker getEventService() {
        return eventTracker;
    }

    public MemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }

    public Rules getLevelRules() {
        return levelRules;
    }

    public Rules getMethodRules() {
        return methodRules;
    }

    /** The instrumented method of the site id, with its bindings. */
    public ProbeSet getSite(int siteId) {
        return bciEngine.getSite(siteId);
    }

    public void hotEnable() {
        objectTracker.start();
        eventTracker.start(EVENT_INTERVAL_SECONDS);
    }

    public void hotDisable() {
        objectTracker.stop(null);
        eventTracker.stop(null);
        memoryMonitor.stopMonitoring();
    }

    public void stop() {
        hotDisable();
    }

    /** The controller's rules by class and method: a level for each, or none. */
    public static class Rules {
        private final Map<String, Integer> levels = new ConcurrentHashMap<String, Integer>();

        public void addRule(String className, String methodName, int level) {
            levels.put(className + '#' + methodName, level);
        }

        public void addRule(String className, String methodName) {
            addRule(className, methodName, 0);
        }
    }
}
