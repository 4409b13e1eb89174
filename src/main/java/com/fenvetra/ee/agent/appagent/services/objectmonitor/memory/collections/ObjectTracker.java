/*
 * Follows captured objects by the identity hashes under which ReferenceCache holds them, while the
 * tracker is active. startTracking either schedules itself to run after the delay, or records the
 * id with its reason at once and, for a deadline of zero or more, schedules the id's removal. The
 * delayed start and the deadline removal of an id share the pending map, so a new request for an
 * id cancels whichever task it held; sampling tasks are kept apart in samples. stop cancels every
 * scheduled task and forgets all ids, and isIdle reports when nothing is tracked or scheduled.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The captured objects that the controller asks to follow, by identity hash: tracking starts now or after a
 * delay and ends at its deadline (none when negative); a sample reports the object's element count after a
 * delay. It also takes the controller's thresholds and trace patterns, and clears what the object monitor
 * holds of each kind.
 */
public class ObjectTracker {
    private final ReferenceCache cache;
    private final Logger logger;
    private final MemoryMonitor monitor;
    /**
     * Id to the reason given when its tracking began.
     */
    private final Map<Long, String> tracked = new ConcurrentHashMap<Long, String>();
    /**
     * One task per id: first the delayed start, then, once tracking begins, the deadline removal.
     */
    private final Map<Long, ScheduledTask> pending = new ConcurrentHashMap<Long, ScheduledTask>();
    private final Map<Long, ScheduledTask> samples = new ConcurrentHashMap<Long, ScheduledTask>();
    private final List<Object[]> tracePatterns = new CopyOnWriteArrayList<Object[]>();
    private volatile boolean active;

    public ObjectTracker(ReferenceCache cache, Logger logger, MemoryMonitor monitor) {
        this.cache = cache;
        this.logger = logger;
        this.monitor = monitor;
    }

    public void start() {
        active = true;
    }

    public void stop(String reason) {
        active = false;
        for (Map<Long, ScheduledTask> tasks : Arrays.asList(pending, samples)) {
            for (ScheduledTask task : tasks.values()) {
                // A task already running is not interrupted, but a sampling task then sees active
                // as false and sends nothing.
                task.cancel(false);
            }
            tasks.clear();
        }
        tracked.clear();
        if (reason != null) {
            logger.info(reason);
        }
    }

    public boolean isIdle() {
        return !active || (tracked.isEmpty() && pending.isEmpty() && samples.isEmpty());
    }

    public void startTracking(final long id, String reason, long delayMillis, long deadlineMillis) {
        if (delayMillis > 0) {
            scheduleTracking(id, reason, delayMillis, deadlineMillis);
            return;
        }
        // Reached directly or from the delayed start's own task; either way the earlier pending
        // task for the id is dropped so that only one remains.
        ScheduledTask previous = pending.remove(id);
        if (previous != null) {
            previous.cancel(false);
        }
        if (!active) {
            return;
        }
        tracked.put(id, reason);
        // Example: a delay of 5000 and a deadline of 60000 start tracking at 5 s and drop it at 65
        // s; a negative deadline keeps the id until stop or clearCollections.
        if (deadlineMillis >= 0) {
            pending.put(id, AgentConfiguration.getScheduler().schedule(new Runnable() {
                public void run() {
                    pending.remove(id);
                    tracked.remove(id);
                }
            }, deadlineMillis, AgentTimeUnit.MILLISECONDS));
        }
    }

    public void scheduleTracking(final long id, final String reason, long delayMillis, final long deadlineMillis) {
        schedule(pending, id, delayMillis, new Runnable() {
            public void run() {
                startTracking(id, reason, 0L, deadlineMillis);
            }
        });
    }

    public void scheduleSampling(final long id, final String reason, long delayMillis, long deadlineMillis) {
        schedule(samples, id, delayMillis, new Runnable() {
            public void run() {
                samples.remove(id);
                Object object = cache.get(id);
                // The object is null once it has been collected or purged from the cache; the size
                // is -1 when it is neither a Collection nor a Map.
                if (active && object != null) {
                    monitor.sendEvent(reason + object.getClass().getName() + ' ' + new MemoryBatch(object).size());
                }
            }
        });
    }

    private static void schedule(Map<Long, ScheduledTask> tasks, long id, long delayMillis, Runnable task) {
        // The new task replaces the id's earlier one, which is then cancelled, so at most one task
        // per id stays in each map.
        ScheduledTask previous = tasks.put(id, AgentConfiguration.getScheduler().schedule(task, delayMillis, AgentTimeUnit.MILLISECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    /**
     * These static fields are shared by all collection monitoring, not just this tracker.
     */
    public void setThresholds(int criticalThreshold, int warningThreshold) {
        CollectionsRegistry.criticalThreshold = criticalThreshold;
        CollectionsRegistry.warningThreshold = warningThreshold;
    }

    public void addTracePattern(String classPattern, String methodPattern, int maxMillisBetweenCalls) {
        tracePatterns.add(new Object[] {classPattern, methodPattern, maxMillisBetweenCalls});
    }

    public void clearInstanceCounts() {
        ObjectMonitorService.getMemoryManager().clearEntries();
    }

    public void clearCollections() {
        tracked.clear();
        cache.clear();
        ObjectMonitorService.getMemoryManager().clearCollections();
    }

    public void clearMemory() {
        ObjectMonitorService.getMemoryManager().clearMemory();
    }
}
