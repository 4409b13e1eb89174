/*
 * Counts created instances per class name while the tracker is active. start switches counting on;
 * stop switches it off, drops every count and logs the reason when one is given, so a later start
 * begins from zero.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the instances created of each class, as the instance-count interceptor hands them in, while it runs.
 */
public class EventTracker {
    private final Logger logger;
    private final MemoryMonitor monitor;
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();
    private volatile boolean active;

    public EventTracker(Logger logger, MemoryMonitor monitor) {
        this.logger = logger;
        this.monitor = monitor;
    }

    public void start(int intervalSeconds) {
        active = true;
    }

    public void stop(String reason) {
        active = false;
        counts.clear();
        if (reason != null) {
            logger.info(reason);
        }
    }

    public boolean isIdle() {
        return !active;
    }

    public void recordCreation(Object object, int siteId) {
        if (active) {
            // computeIfAbsent makes one counter per class name even when threads race on the first
            // instance of a class, so no increment is lost; the site id plays no part.
            counts.computeIfAbsent(object.getClass().getName(), name -> new AtomicLong()).incrementAndGet();
        }
    }
}
