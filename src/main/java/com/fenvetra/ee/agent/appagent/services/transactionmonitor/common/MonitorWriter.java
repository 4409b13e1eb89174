/*
 * Keeps three maps that the controller's calls and application threads share: a deadline per trace
 * target, an access counter per object id, and finished operation statuses waiting to be
 * collected. trackActivities sets deadlines and counters, and notifyActivity raises counters while
 * the writer is started. flush retires targets whose time is up and marks their operations
 * successful, and getStatuses hands each status out once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheMethodTracer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Traces the accesses of the objects that the controller's activity operations name, each for the
 * operation's time: it counts each object's activity, and an operation whose time is up succeeds.
 */
public class MonitorWriter {

    /**
     * Absolute end time in epoch milliseconds for each target; an entry stays until a flush finds
     * its time has come.
     */
    private final Map<ActivityTraceTarget, Long> deadlines = new ConcurrentHashMap<ActivityTraceTarget, Long>();
    /**
     * Keyed by object id rather than by target, so targets that share an object id share one
     * counter.
     */
    private final Map<Long, AtomicInteger> activity = new ConcurrentHashMap<Long, AtomicInteger>();
    /**
     * Filled only by flush, and emptied by getStatuses and stop.
     */
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    /**
     * Starts true, so notifyActivity counts nothing until start is called, although
     * trackActivities still records targets.
     */
    private volatile boolean stopped = true;

    public MonitorWriter(Scheduler scheduler, CommonServices commonServices, InstanceCountMonitor instanceCounter,
                         ObjectMonitor objectMonitor, CacheMethodTracer memoryTracker, AgentContext context) {
    }

    public void start() {
        stopped = false;
    }

    public void stop() {
        stopped = true;
        // Pending traces are dropped without a status, so operations still running when stopped
        // get no result.
        deadlines.clear();
        activity.clear();
        statuses.clear();
    }

    /** Traces each target for its milliseconds. */
    public void trackActivities(Map<ActivityTraceTarget, Integer> targets) {
        long now = System.currentTimeMillis();
        for (Map.Entry<ActivityTraceTarget, Integer> target : targets.entrySet()) {
            // Deadline is now plus the given milliseconds: 5000 given at time 1000 gives 6000.
            // Tracing a target again replaces its deadline.
            deadlines.put(target.getKey(), now + target.getValue());
            // putIfAbsent keeps the count already gathered when the object is traced again.
            activity.putIfAbsent(target.getKey().getObjectId(), new AtomicInteger());
        }
    }

    /** Counts an access of the object, when it is traced. */
    public void notifyActivity(Long objectId) {
        // An object id that is not traced gives null and is ignored.
        AtomicInteger count = stopped ? null : activity.get(objectId);
        if (count != null) {
            count.incrementAndGet();
        }
    }

    /** Ends the traces whose time is up. */
    public void flush() {
        long now = System.currentTimeMillis();
        // Removing through the iterator of a ConcurrentHashMap view keeps the pass going while
        // other threads add targets.
        for (Iterator<Map.Entry<ActivityTraceTarget, Long>> it = deadlines.entrySet().iterator(); it.hasNext();) {
            Map.Entry<ActivityTraceTarget, Long> entry = it.next();
            // With <=, a deadline of 6000 expires on a flush at exactly 6000.
            if (entry.getValue() <= now) {
                it.remove();
                activity.remove(entry.getKey().getObjectId());
                statuses.put(entry.getKey().getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
            }
        }
    }

    /**
     * Dump and summary flushes run the same expiry pass as flush.
     */
    public void flushDumps() {
        flush();
    }

    public void flushSummaries() {
        flush();
    }

    public Map<Long, AppAgentOperationStatus> getStatuses() {
        // Copies the statuses, then removes only the copied keys, so each call returns what was
        // recorded since the previous call.
        Map<Long, AppAgentOperationStatus> drained = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.keySet().removeAll(drained.keySet());
        return drained;
    }
}
