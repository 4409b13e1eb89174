/*
 * Runs collection sampling on the agent scheduler. start schedules sample at a fixed period and
 * does nothing if a task already exists; stop cancels the task and forgets all sizes. sample takes
 * the drained batches, puts each collection into the reference cache and keeps its last size by
 * cache id, so growth compares two consecutive samples. start, stop and isIdle lock on this object
 * to guard the task field.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryBatch;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryConstants;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ReferenceCache;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sampler of captured collections: every interval of its monitor (twice that when throttled) it takes the
 * monitor's pending batches, holds each live collection in the reference cache, and reports those whose element
 * count has reached the size threshold or grown by the growth threshold since the last sample. Made without
 * arguments, it samples the memory monitor of the object monitor's core.
 */
public class MemoryCollector {
    private final Logger logger;
    private final MemoryMonitor monitor;
    private final ReferenceCache cache;
    /**
     * Previous element count per reference-cache id. Because stop clears it, the first sample
     * after a restart can only report by the size threshold.
     */
    private final Map<Long, Integer> lastSizes = new ConcurrentHashMap<Long, Integer>();
    private ScheduledTask task;

    /**
     * The object monitor's core must already exist when this constructor runs, since its memory
     * monitor is read here.
     */
    public MemoryCollector() {
        this(Logger.getLogger(MemoryCollector.class), ObjectMonitorService.getMonitorCore().getMemoryMonitor(),
                new ReferenceCache(30, 60, CollectionsRegistry.maxLimit, 60, AgentConfiguration.getScheduler(), null));
    }

    public MemoryCollector(Logger logger, MemoryMonitor monitor, ReferenceCache cache) {
        this.logger = logger;
        this.monitor = monitor;
        this.cache = cache;
    }

    public void start() {
        start(false);
    }

    public synchronized void start(boolean throttled) {
        if (task != null) {
            return;
        }
        // A monitor interval of 0 or below becomes 1 second. For example, an interval of 10 runs
        // every 10 seconds, or every 20 when throttled.
        int interval = Math.max(1, monitor.getInterval()) * (throttled ? 2 : 1);
        task = AgentConfiguration.getScheduler().schedule(new Runnable() {
            public void run() {
                sample();
            }
        }, interval, interval, AgentTimeUnit.SECONDS);
    }

    public void stop() {
        stop(null);
    }

    public synchronized void stop(String reason) {
        if (task != null) {
            // Passing false lets a sample that is already running finish, rather than interrupting
            // it.
            task.cancel(false);
            task = null;
        }
        lastSizes.clear();
        if (reason != null) {
            logger.info(reason);
        }
    }

    public synchronized boolean isIdle() {
        return task == null;
    }

    private void sample() {
        ArrayList<ArrayList<MemoryBatch>> batches = new ArrayList<ArrayList<MemoryBatch>>();
        monitor.drainBatches(batches);
        for (ArrayList<MemoryBatch> batch : batches) {
            for (MemoryBatch captured : batch) {
                Object collection = captured.get();
                int size = captured.size();
                // Skips batches whose collection is gone or whose size is negative.
                if (collection == null || size < 0) {
                    continue;
                }
                long id = cache.put(collection);
                // A negative cache id means no size is kept, so only the size threshold applies.
                // Otherwise put returns the size from the previous sample, or null the first time.
                Integer last = id < 0 ? null : lastSizes.put(id, size);
                // For example, with a previous size of 100 and a current size of 150, the
                // collection is reported if 50 is at least growthThreshold. The event text is the
                // class name, a space and the size, such as "java.util.ArrayList 150".
                if (size >= MemoryConstants.sizeThreshold || (last != null && size - last >= MemoryConstants.growthThreshold)) {
                    monitor.sendEvent(collection.getClass().getName() + ' ' + size);
                }
            }
        }
    }
}
