/*
 * Coordinates the memory-monitoring components for a MonitorCore. startMonitoring records the
 * limits, builds a ReferenceCache, and starts a MemoryCollector, an ObjectTracker and an
 * EventTracker, each of which gets this monitor and, for the first two, that shared cache.
 * Collected MemoryBatch lists arrive through queueBatch and are taken out in bulk by drainBatches;
 * both methods are synchronized on this instance. stopMonitoring, reportState and shutdown tear
 * the components down in different ways, and canStop tells whether the active components have gone
 * idle. Log and event texts come from a static strings table that is filled when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorCore;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.EventTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryBatch;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryConstants;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ObjectTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ReferenceCache;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class MemoryMonitor
{
    private static final Logger logger;
    private ObjectTracker tracker;
    private EventTracker eventTracker;
    private MemoryCollector collector;
    private ReferenceCache referenceCache;
    /**
     * Marked volatile so that a value written by setActive, startMonitoring or stopMonitoring on
     * one thread is seen by isActive and canStop on other threads.
     */
    private volatile boolean active;
    private final MonitorCore objectMonitor;
    /**
     * Holds the batches that queueBatch adds until drainBatches hands them over. It is only
     * touched inside synchronized methods, so a drain never interleaves with an add.
     */
    private final ArrayList<ArrayList<MemoryBatch>> pendingBatches;
    /**
     * Set by initLimits and passed to the ReferenceCache; interval also sets the EventTracker's
     * start period.
     */
    private int limit;
    private int interval;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private CacheMethodTracer cacheRegistry;

    public MemoryMonitor(final MonitorCore objectMonitor) {
        super();
        this.active = false;
        // The list is created with a bound of 500 entries.
        this.pendingBatches = new BoundedList<ArrayList<MemoryBatch>>(500, strings[7], strings[6]);
        this.objectMonitor = objectMonitor;
    }

    public synchronized void queueBatch(final ArrayList<MemoryBatch> batch) {
        // Runs under this monitor's lock, the same lock drainBatches takes.
        this.pendingBatches.add(batch);
    }

    public synchronized void drainBatches(final ArrayList<ArrayList<MemoryBatch>> batches) {
        // Copy then clear happen under one lock, so no batch added in between is lost or handed
        // out twice.
        batches.addAll(this.pendingBatches);
        this.pendingBatches.clear();
    }

    public CacheMethodTracer getCacheRegistry() {
        return this.cacheRegistry;
    }

    public void setCacheRegistry(final CacheMethodTracer cacheRegistry) {
        this.cacheRegistry = cacheRegistry;
    }

    public MemoryCollector getCollector() {
        return this.collector;
    }

    public boolean isTrackerIdle() {
        // A tracker that was never created counts as idle.
        return this.tracker == null || this.tracker.isIdle();
    }

    public int getLimit() {
        return this.limit;
    }

    public int getInterval() {
        return this.interval;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void startMonitoring(final int limit, final int interval, final boolean throttled) {
        this.active = true;
        final StringBuilder sb = new StringBuilder();
        // The message carries the requested limit and interval plus the MemoryConstants size and
        // growth thresholds. It is logged and sent as an event before any component starts.
        sb.append(MemoryMonitor.strings[4]).append(limit).append(MemoryMonitor.strings[2]).append(interval).append(MemoryMonitor.strings[3]).append(MemoryConstants.sizeThreshold).append(MemoryMonitor.strings[5]).append(MemoryConstants.growthThreshold).append("");
        final String memMsg = sb.toString();
        MemoryMonitor.logger.info(memMsg);
        this.sendEvent(memMsg);
        // The order matters: the limits must be stored before createCache reads them, and the
        // cache must exist before the collector and tracker take it.
        this.initLimits(limit, interval);
        this.createCache();
        this.startCollector(throttled);
        this.startTracker();
        this.startEventTracker();
    }

    public void stopMonitoring() {
        try {
            // Clearing active first makes canStop return true at once. Any Throwable from a stop
            // call is caught and dropped, and the stop calls after it are then skipped.
            this.setActive(false);
            this.stopCollector();
            this.clearCache();
            this.stopTracker();
            this.stopEventTracker();
        }
        catch (Throwable t) {}
    }

    public boolean canStop() {
        // True when monitoring is off, or when every component is idle. A component that was never
        // created counts as idle.
        return !this.active || (this.isCollectorIdle() && this.isTrackerReady() && this.isEventTrackerIdle());
    }

    public void reportState() {
        final StringBuilder sb = new StringBuilder();
        // Builds a message from MemoryObjectMonitor.initialCapacity and passes it to each stop
        // call. Unlike the private stop helpers, this method does no null checks, so it must only
        // be called after startMonitoring has created the components.
        sb.append(MemoryMonitor.strings[10]).append(MemoryObjectMonitor.initialCapacity).append(MemoryMonitor.strings[9]);
        final String memMsg = sb.toString();
        this.collector.stop(memMsg);
        this.tracker.stop(memMsg);
        this.referenceCache.clear();
        this.eventTracker.stop(memMsg);
    }

    private boolean isCollectorIdle() {
        return this.collector == null || this.collector.isIdle();
    }

    /**
     * Gives the same result as isTrackerIdle.
     */
    private boolean isTrackerReady() {
        return this.tracker == null || this.tracker.isIdle();
    }

    private boolean isEventTrackerIdle() {
        return this.eventTracker == null || this.eventTracker.isIdle();
    }

    private void clearCache() {
        if (this.referenceCache != null) {
            this.referenceCache.clear();
        }
    }

    private void stopCollector() {
        if (this.collector != null) {
            // Stops with a null message, unlike reportState, which passes a text.
            this.collector.stop((String)null);
        }
    }

    private void stopTracker() {
        if (this.tracker != null) {
            this.tracker.stop(null);
        }
    }

    private void stopEventTracker() {
        if (this.eventTracker != null) {
            this.eventTracker.stop(null);
        }
    }

    private void initLimits(final int limit, final int interval) {
        // When AgentFlags.controlFlag is false, an over-large limit is stored as
        // CollectionsRegistry.maxLimit and a warning is logged. For example, with maxLimit 100, a
        // request of 150 keeps 100.
        if (limit > CollectionsRegistry.maxLimit) {
            this.limit = CollectionsRegistry.maxLimit;
            MemoryMonitor.logger.warn(String.valueOf(new StringBuilder().append(MemoryMonitor.strings[12]).append(limit).append(MemoryMonitor.strings[13]).append(CollectionsRegistry.maxLimit).append(MemoryMonitor.strings[15]).append(MemoryMonitor.strings[11]).append(CollectionsRegistry.maxLimit).append(MemoryMonitor.strings[14])));
            this.interval = interval;
            if (!AgentFlags.controlFlag) {
                return;
            }
        }
        this.limit = limit;
        this.interval = interval;
    }

    private void createCache() {
        // The cache is built from the stored limit and interval, the agent scheduler and a
        // dedicated logger.
        this.referenceCache = new ReferenceCache(30, 60, this.limit, this.interval, AgentConfiguration.getScheduler(), Logger.getLogger(MemoryMonitor.strings[1]));
        MemoryMonitor.logger.info(MemoryMonitor.strings[0]);
    }

    /**
     * The collector receives this monitor and the shared cache, and the throttled flag is passed
     * on to its start call.
     */
    private void startCollector(final boolean throttled) {
        (this.collector = new MemoryCollector(Logger.getLogger(MemoryMonitor.strings[17]), this, this.referenceCache)).start(throttled);
    }

    private void startTracker() {
        (this.tracker = new ObjectTracker(this.referenceCache, Logger.getLogger(MemoryMonitor.strings[18]), this)).start();
    }

    /**
     * The event tracker is started with the stored interval, so initLimits must run first.
     */
    private void startEventTracker() {
        (this.eventTracker = new EventTracker(Logger.getLogger(MemoryMonitor.strings[8]), this)).start(this.interval);
    }

    public void shutdown() {
        // The collector and tracker are stopped only while they are busy. The cache is then
        // cleared, and finally the owning MonitorCore is stopped.
        if (!this.isCollectorIdle()) {
            this.stopCollector();
        }
        if (!this.isTrackerReady()) {
            this.stopTracker();
        }
        this.clearCache();
        this.objectMonitor.stop();
    }

    public void sendEvent(final String memMsg) {
        // Builds an INFO-severity MEMORY event with the current time, an empty attribute map and
        // the given text, then sends it through the shared event service.
        final AgentEventData evt = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.emptyMap(), memMsg);
        evt.setSubType(MemoryMonitor.strings[16]);
        ObjectMonitorService.getEventService().sendEvent(evt);
    }
    /**
     * The entries are looked up by index throughout the class, so the order of entries must stay
     * fixed.
     */
    private static final String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static char[] toXorChars(final String in) {
        // toCharArray returns a new array, so the XOR passes below never alter the input string.
        final char[] value = in.toCharArray();
        int mask = 40;
        // Only a one-character input is XORed here, with mask 40; longer inputs are returned
        // unchanged and left for xorDecode.
        if (value.length == 1) {
            final char[] array = value;
            final int n = 0;
            array[n] ^= (char)mask;
        }
        return value;
    }

    // Decodes a string XOR-ed with a repeating five-value key.
    private static String xorDecode(final char[] value) {
        int mask;
        for (int i = 0, l = value.length; i < l; ++i) {
            // The key value depends on the position modulo 5. For example, index 7 gives 7 % 5 =
            // 2, so it uses mask 39, and index 9 falls to the default, mask 40.
            switch (i % 5) {
                case 0: {
                    mask = 12;
                    break;
                }
                case 1: {
                    mask = 19;
                    break;
                }
                case 2: {
                    mask = 39;
                    break;
                }
                case 3: {
                    mask = 106;
                    break;
                }
                default: {
                    mask = 40;
                    break;
                }
            }
            final char[] array = value;
            final int n = i;
            array[n] ^= (char)mask;
        }
        // intern makes equal decoded texts share one String instance.
        return new String(value).intern();
    }
}
