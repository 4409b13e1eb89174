/*
 * Moves pending memory, collection and tracked-object registrations onto the channel and then
 * files each registered name under the id it receives. execute stops early when the agent is not
 * ready or nothing is pending. registerDiagnostics runs when collection objects are waiting;
 * registerTrackedObjects runs when the feature is enabled and entries are waiting. Each register
 * method builds a list of diagnostic data, calls register, and uses the name-to-id map from
 * getFirst, returning when that map is null. A name missing from the returned map keeps its
 * pending entry for a later call.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ExitCallBase;
import com.fenvetra.ee.util.collections.ObjectBag;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.LongCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MemoryRegistrationTask implements CleanupHook {
    private final MemoryObjectMonitor monitor;
    final MemoryObjectMonitor owner;

    /**
     * Log texts for this task, indexed 0 to 3, built once at class load.
     */
    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode("")
    };

    public MemoryRegistrationTask(final MemoryObjectMonitor owner, final MemoryObjectMonitor monitor) {
        this.owner = owner;
        this.monitor = monitor;
    }

    // Strings are stored XOR-encoded
    private static String decode(final String value) {
        // Same position-cycled XOR scheme as the collect task, with its own five keys.
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (final Throwable t) {
            // Any Throwable from a registration pass is logged here instead of leaving run.
            MemoryObjectMonitor.logger().error(MESSAGES[0], t);
        }
    }

    public void execute() {
        if (!MemoryObjectMonitor.getChannel(monitor).isInitializedAndAgentEnabled())
            return;

        // No objects for memory tracking and tracked objects
        if (MemoryObjectMonitor.getRecordsByName(monitor).size() == 0
                && MemoryObjectMonitor.getEntriesByName(monitor).size() == 0) {
            return;
        }

        // The check is on pending collection objects, though registerDiagnostics iterates the
        // pending records by name.
        if (MemoryObjectMonitor.getCollectionsByName(monitor).size() > 0) {
            registerDiagnostics();
        }

        if (ObjectMonitorConfig.isTrackedObjectsEnabled() && MemoryObjectMonitor.getEntriesByName(monitor).size() > 0) {
            registerTrackedObjects();
        }
    }

    private void registerTrackedObjects() {

        // Read once so both loops in this method see the same value; when set, each loop handles
        // at most one name.
        boolean controlFlag = AgentFlags.controlFlag;

        MemoryObjectMonitor.logger().info(
            MESSAGES[1] + MemoryObjectMonitor.getEntriesByName(monitor).keys());

        List dataList = new ArrayList(MemoryObjectMonitor.getEntriesByName(monitor).size());
        // Iteration runs under the entry-names lock, the same lock the removals further down take.
        synchronized (MemoryObjectMonitor.getEntryNames(monitor)) {
            for (String name : MemoryObjectMonitor.getEntriesByName(monitor).keys()) {
                // Names that already have a key are not registered again unless the flag is set.
                if (MemoryObjectMonitor.getKeysByName(monitor).get(name) != null && !controlFlag)
                    continue;

                final CachedObjectInfo info = MemoryObjectMonitor.getEntriesByName(monitor).get(name);
                if (null != info) {
                    // The entry's name is used as name, display name and identifier.
                    dataList.add(DiagnosticDataFactory.create(
                        info.name, info.name, info.name, ApplicationDiagnosticDataType.TRACKED_OBJECT, info.attributes));
                }
                if (controlFlag)
                    break;
            }
        }

        // register returns a pair whose first element maps each registered name to its id.
        Map<String, Long> nameToId =
            MemoryObjectMonitor.getChannelHelperRef(monitor).register(dataList, MemoryObjectMonitor.logger()).getFirst();

        if (nameToId == null)
            return;

        for (String name : nameToId.keySet()) {

            CachedObjectInfo info;
            synchronized (MemoryObjectMonitor.getEntryNames(monitor)) {
                // The entry and its name are removed together under one lock, so the two
                // structures stay in step.
                info = MemoryObjectMonitor.getEntriesByName(monitor).remove(name);
                MemoryObjectMonitor.getEntryNames(monitor).remove(name);
            }
            if (null != info) {
                // Object tracked successfully
                Long id = nameToId.get(name);
                synchronized (MemoryObjectMonitor.getTrackedNames(monitor)) {
                    // Only the first registration of a name adds it to the tracked names, with the
                    // monitor's lock object as the value.
                    if (null == MemoryObjectMonitor.getKeysByName(monitor).putIfAbsent(name, new ComponentId(id))) {
                        MemoryObjectMonitor.getTrackedNames(monitor).put(name, MemoryObjectMonitor.getLock(monitor));
                    }
                }
                // If an entry already exists under this id it is kept, and metrics are recorded
                // from that older entry.
                CachedObjectInfo old = MemoryObjectMonitor.getEntriesById(monitor).putIfAbsent(id, info);
                if (old != null) {
                    // Prefer the entry already registered under this id
                    info = old;
                }
                MemoryObjectMonitor.getMetrics(monitor).recordInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT,
                    id, info.createTime);
                MemoryObjectMonitor.getMetrics(monitor).recordShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT,
                    id, info.size);
            }
            if (controlFlag)
                break;
        }
    }

    private void registerDiagnostics() {
        boolean controlFlag = AgentFlags.controlFlag;

        MemoryObjectMonitor.logger().info(MESSAGES[2] + MemoryObjectMonitor.getRecordsByName(monitor));
        List dataList = new ArrayList(MemoryObjectMonitor.getCollectionsByName(monitor).size());
        for (String name : MemoryObjectMonitor.getRecordsByName(monitor).keys()) {
            final MemoryObjectInfo info = MemoryObjectMonitor.getRecordsByName(monitor).get(name);

            // Collection object is no longer valid
            if (info.getObject() == null) {
                // A record whose object is gone is dropped from both pending maps. With the flag
                // off it is not registered.
                MemoryObjectMonitor.getRecordsByName(monitor).remove(name);
                MemoryObjectMonitor.getCollectionsByName(monitor).remove(name);
                if (!controlFlag)
                    continue;
            }

            dataList.add(DiagnosticDataFactory.create(
                info.getName(), info.getDisplayName(), info.getIdentifier(), info.getDataType(), info.getAttributes()));
            if (controlFlag)
                break;
        }

        Map<String, Long> nameToId =
            MemoryObjectMonitor.getChannelHelperRef(monitor).register(dataList, MemoryObjectMonitor.logger()).getFirst();

        if (null == nameToId)
            return;

        // Logs the full name-to-id mapping returned by the channel.
        MemoryObjectMonitor.logger().info(MESSAGES[3] + nameToId);

        for (String name : nameToId.keySet()) {
            Long id = nameToId.get(name);
            // Once registered, the record leaves the by-name map; the id-keyed maps below take
            // over.
            MemoryObjectInfo info = MemoryObjectMonitor.getRecordsByName(monitor).remove(name);

            // MEMORY and COLLECTIONS records each get a per-id ExitCallBase with a different
            // numeric argument. For COLLECTIONS, the current size is recorded immediately at
            // Clock.now().
            if (info.getDataType() == ApplicationDiagnosticDataType.MEMORY) {
                MemoryObjectMonitor.getCollectorsById(monitor).putIfAbsent(
                    id, new ExitCallBase(
                        info.getDisplayName() + "" + id + "", 30, MemoryObjectMonitor.getLogger()));
            }

            if (info.getDataType() == ApplicationDiagnosticDataType.COLLECTIONS) {
                MemoryObjectMonitor.getCollectorsById(monitor).putIfAbsent(
                    id, new ExitCallBase(
                        info.getDisplayName() + "" + id
                                + "", 0, MemoryObjectMonitor.getLogger()));
                MemoryObjectMonitor.getCollectorsById(monitor).get(id)
                    .record(Clock.now(), info.getCollectionSize());
            }

            // Memory Tracked object. Get memory threshold id
            if (null != info.getCacheId()) {
                MemoryObjectMonitor.getMemoryKeysById(monitor).put(id, new ComponentId(info.getCacheId()));
            }
            // Each registered id starts with a fresh counter at 0, replacing any earlier one.
            MemoryObjectMonitor.getTimestamps(monitor).put(id, new LongCounter(0L));

            // The collector receives its id before it is added to the memory store.
            if (null != info.getCollector()) {
                info.getCollector().setId(id);
                MemoryObjectMonitor.getMemoryStore(monitor).add(info.getCollector());
            }
            // Gets the id's object bag, creating it on first use.
            ObjectBag<Object> oc = MemoryObjectMonitor.getCollectionsById(monitor).get(id);
            if (null == oc) {
                oc = new ObjectBag<Object>();
                MemoryObjectMonitor.getCollectionsById(monitor).put(id, oc);
            }
            // putIfAbsent keeps an earlier record or key for the same id or name.
            MemoryObjectMonitor.getRecordsById(monitor).putIfAbsent(id, info);
            MemoryObjectMonitor.getRecordKeysByName(monitor).putIfAbsent(name, new ComponentId(id));
            // The name's pending bag is removed. Its non-null objects are copied into the id's bag
            // and into the tracked-objects map, object to name, which the collect task iterates.
            ObjectBag<Object> oColl = MemoryObjectMonitor.getCollectionsByName(monitor).remove(name);
            for (Object obj : oColl.getItems()) {
                if (obj != null || controlFlag) {
                    oc.add(obj);
                    MemoryObjectMonitor.getTrackedObjects(monitor).putIfAbsent(obj, name);
                } else
                    continue;

                if (controlFlag)
                    break;
            }
            if (controlFlag)
                break;
        }
    }

}
