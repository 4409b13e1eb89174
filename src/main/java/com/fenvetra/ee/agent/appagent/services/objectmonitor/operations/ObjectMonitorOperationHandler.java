/*
 * Dispatches object-monitoring operations from the controller to the memory monitor and three
 * workers: a MonitorWriter for accessor activity, an OperationTracker for deep-size work, and a
 * SummaryProcessor for content summaries and dumps. processOperations matches each operation name
 * against entries of a static string table and routes it. Accessor targets and deep-size requests
 * are batched and handed over once per call. Operations that fail early record a FAILED status in
 * a shared map, which getOperationStatuses merges with the workers' statuses and then clears. A
 * volatile stopped flag, set by stop and cleared by start, makes every entry point do nothing or
 * pass input through.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CacheMethodTracer;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CachedObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorWriter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectMonitorOperationHandler implements OperationHandler {

    /**
     * The logger name is read from the string table, which the static initializer fills in before
     * any instance of the class exists.
     */
    private final Logger log = Logger.getLogger(encodedStrings[9]);

    /**
     * Built in the constructor before the MonitorWriter, which takes this tracer as a constructor
     * argument.
     */
    private CacheMethodTracer memoryTracker;

    /**
     * Keyed by controller operation id. It holds FAILED results from the request methods until
     * getOperationStatuses copies and clears them, and it is concurrent because it is written and
     * read from different calls.
     */
    private Map<Long, AppAgentOperationStatus> operationStatuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();

    private OperationTracker dumpProcessor;
    private SummaryProcessor summaryProcessor;
    private MonitorWriter monitorWriter;
    private ObjectMonitor objectMonitor;
    private CollectionsRegistry collectionsRegistry;

    /**
     * Volatile so that a stop on one thread is seen at once by the allocation and instance hooks
     * running on other threads.
     */
    private volatile boolean stopped = false;

    /**
     * Fallback duration in minutes when an operation has no usable duration property, giving 10 *
     * 60 * 1000 = 600000 ms.
     */
    private static final int defaultDurationMinutes = 10;

    /**
     * The field is typed ObjectMonitor but is always given a MemoryObjectMonitor here, which is
     * why the accessor methods can cast it back. The summary processor is also registered with the
     * monitor through setOperations.
     */
    public ObjectMonitorOperationHandler(MemoryObjectMonitor objectMonitor,
                                         Scheduler scheduler,
                                         CommonServices commonServices,
                                         AgentContext context) {

        this.objectMonitor = objectMonitor;
        memoryTracker = new CacheMethodTracer(context);
        this.monitorWriter = new MonitorWriter(scheduler, commonServices, new InstanceCountMonitor(context),
                objectMonitor, memoryTracker, context);
        this.dumpProcessor = new OperationTracker(objectMonitor, context, scheduler);
        this.summaryProcessor = new SummaryProcessor(objectMonitor, scheduler, commonServices);
        this.collectionsRegistry = CollectionsRegistry.getInstance();
        objectMonitor.setOperations(summaryProcessor);
    }

    /**
     * Exposes the same tracer instance that the MonitorWriter was built with, so callers share its
     * state.
     */
    public CacheMethodTracer getMemoryTracker() {
        return memoryTracker;
    }

    /**
     * Accepts every operation unchanged; all selection happens in processOperations.
     */
    @Override
    public Collection<AppAgentOperation> filterOperations(Collection<AppAgentOperation> operations) {
        return operations;
    }

    /**
     * Clears the stopped flag before the workers start, so hooks fire as soon as the writer is
     * running.
     */
    @Override
    public void start() {
        stopped = false;
        monitorWriter.start();
        dumpProcessor.start();
        summaryProcessor.start();
    }

    /**
     * The flag is set first so the event hooks and processOperations bail out while the workers
     * shut down. Pending FAILED statuses are discarded, and the dump tracker is reset rather than
     * stopped.
     */
    @Override
    public void stop() {
        stopped = true;
        operationStatuses.clear();
        monitorWriter.stop();
        dumpProcessor.reset();
        summaryProcessor.stop();
    }

    /**
     * Returns the operations treated as handled. When stopped, all of them are returned
     * unprocessed. Otherwise an operation whose name matches no table entry leaves process false
     * and is left out of the result.
     */
    @Override
    public Collection<AppAgentOperation> processOperations(Collection<AppAgentOperation> operations) {
        final Collection<AppAgentOperation> processedOperations = new ArrayList<AppAgentOperation>();
        if (stopped) {
            processedOperations.addAll(operations);
            return processedOperations;
        }

        boolean process;

        // Collects accessor targets from every accessor operation in this batch so the writer
        // receives them in one trackActivities call.
        Map<ActivityTraceTarget, Integer> activities = new HashMap<ActivityTraceTarget, Integer>();
        // Deep-size requests are gathered the same way and passed to the dump tracker together
        // after the loop.
        Collection<Operation> deepSizeOperations = new ArrayList<Operation>();

        for (AppAgentOperation operation : operations) {
            process = false;
            long id = operation.getAffectedEntity().getEntityId();
            // Evaluated for every operation, including those whose name matches nothing; for
            // example, an operation with no properties gets 600000 ms.
            long duration = getOperationDuration(operation);

            // only the first matching operation name is handled
            if (encodedStrings[6].equals(operation.getOperationName())) {
                process = collectDeepSize(id, deepSizeOperations, duration, operation.getId());
            } else if (encodedStrings[5].equals(operation.getOperationName())) {
                process = requestObjectSummary(id, operation.getOperationName(), duration, operation.getId());
            } else if (encodedStrings[4].equals(operation.getOperationName())) {
                process = requestObjectDump(id, operation.getOperationName(), duration, operation.getId());
            } else if (encodedStrings[3].equals(operation.getOperationName())) {
                process = handlePropertiesOperation(operation);
            } else if (encodedStrings[2].equals(operation.getOperationName())) {

                // An exception while classifying the object is logged, and the operation still
                // counts as processed so it is not offered again.
                try {
                    process = collectAccessorsInto(id, operation.getOperationName(),
                            activities, duration, operation.getId());
                } catch(Exception e) {
                    log.warn(encodedStrings[1], e);
                    process = true;
                }
            }

            if (process) {
                processedOperations.add(operation);
            }
        }

        // The writer is only called when at least one target was found, so a batch with no
        // accessor hits makes no call.
        if (!activities.isEmpty()) {
            monitorWriter.trackActivities(activities);
        }
        if (!deepSizeOperations.isEmpty()) {
            dumpProcessor.track(deepSizeOperations);
        }
        return processedOperations;
    }

    /**
     * Records a counter event in the collections registry with no operation id and always reports
     * success.
     */
    public boolean logCounterEvent(int classKey, int eventType) {
        collectionsRegistry.update(null, classKey, eventType, true);
        return true;
    }

    /**
     * Always returns true, even when the operation carries no properties and the registry is left
     * untouched.
     */
    private boolean handlePropertiesOperation(AppAgentOperation operation) {
        boolean process = true;
        NameValuePair[] properties = operation.getProperties();
        if (null != properties && properties.length > 0) {
            Map<String, String> propertiesMap = NameValuePair.convertNameValuePairsToMap(properties);
            // The second argument of each parseInt call supplies the registry default used when
            // the property value does not yield a number.
            Integer collectionId = StringUtils.parseInt(propertiesMap.get(encodedStrings[7]), CollectionsRegistry.DEFAULT_COLLECTION_ID);
            Integer modificationId = StringUtils.parseInt(propertiesMap.get(encodedStrings[10]), CollectionsRegistry.DEFAULT_MODIFICATION_ID);
            collectionsRegistry.update(operation.getId(), collectionId, modificationId, true);
        }
        return process;
    }

    /**
     * Queues a deep-size request only if the monitor holds a cached entry for the id. An unknown
     * id is dropped without a status but still counts as processed.
     */
    private boolean collectDeepSize(long id, Collection<Operation> deepSizeOperations, long duration, long operationId) {
        CachedObjectInfo obj = objectMonitor.getEntry(id);
        if (null != obj) {
            deepSizeOperations.add(new Operation(id, System.currentTimeMillis(), duration,
                                                 OperationInfo.OperationType.DEEP_SIZE, operationId));
        }
        return true;
    }

    /**
     * Any Throwable from dispatching is logged as an error and the operation is still reported
     * handled.
     */
    public boolean requestObjectSummary(long objectId, String operationName, long operationDurationMS, long operationId) {
        try {
            return dispatchObjectSummary(objectId, operationName, operationDurationMS, operationId);
        } catch (Throwable t) {
            log.error(encodedStrings[11], t);
        }
        return true;
    }

    /**
     * An object the monitor has not collected gets a FAILED status for its operation id instead of
     * a summary request. Otherwise a summary operation stamped with the current time is handed to
     * the summary processor.
     */
    private boolean dispatchObjectSummary(long objectId, String operationName, long operationDuration,
                                          long operationId) {
        if (!objectMonitor.hasCollected(objectId)) {
            log.info(new StringBuilder().append(operationName).append(encodedStrings[0]).append(objectId).toString());
            operationStatuses.put(operationId, AppAgentOperationStatus.FAILED);
            return true;
        }
        summaryProcessor.submit(new Operation(objectId, System.currentTimeMillis(),
                operationDuration, OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY, operationId));
        return true;
    }

    /**
     * Uses the same check and FAILED path as a summary. A dump is queued on the summary processor
     * under the content-dump type rather than on the dump tracker.
     */
    public boolean requestObjectDump(long objectId, String operationName, long durationMS, long operationId) {
        if (!objectMonitor.hasCollected(objectId)) {
            log.info(new StringBuilder().append(operationName).append(encodedStrings[0]).append(objectId).toString());
            operationStatuses.put(operationId, AppAgentOperationStatus.FAILED);
            return true;
        }
        summaryProcessor.submit(new Operation(objectId, System.currentTimeMillis(),
                durationMS, OperationInfo.OperationType.OBJECT_CONTENT_DUMP, operationId));
        return true;
    }

    /**
     * Wraps collectAccessors so any Throwable is logged as a warning and the request still returns
     * true.
     */
    @Override
    public boolean requestObjectContent(long objectId, String operationName, long durationMS, long operationId) {
        try {
            return collectAccessors(objectId, operationName, durationMS, operationId);
        } catch (Throwable ex) {
            log.warn(encodedStrings[8], ex);
        }
        return true;
    }

    /**
     * Classifies the object and sends at most one accessor target straight to the writer. A cached
     * entry wins and is named by the entry. An uncollected id records FAILED. A map is checked
     * before a collection, so an object reporting both is tracked as a map-put accessor. Otherwise
     * a cache accessor is used only when the id maps to a key whose configuration type is
     * MEMORY_STRUCTURE. Any other object sends nothing.
     */
    private boolean collectAccessors(long id, String operationName, long duration, long operationId) throws ClassNotFoundException {

        Map<ActivityTraceTarget, Integer> statsForObject = new HashMap<ActivityTraceTarget, Integer>();
        CachedObjectInfo cachedObjectInfo = objectMonitor.getEntry(id);
        // only the first applicable accessor kind is registered
        if (null != cachedObjectInfo) {
            // The duration map value is an int, so the millisecond duration is narrowed; 600000 ms
            // fits without change.
            statsForObject.put(new ActivityTraceTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR, id,
                    cachedObjectInfo.getName(), operationId), (int) duration);
        } else if (!objectMonitor.hasCollected(id)) {
            log.info(new StringBuilder().append(operationName).append(encodedStrings[0]).append(id).toString());
            operationStatuses.put(operationId, AppAgentOperationStatus.FAILED);
        } else {
            MemoryObjectInfo memoryInfo = objectMonitor.getRecord(id);
            String className = memoryInfo.getClassName();
            if (memoryInfo.isMap()) {
                statsForObject.put(new ActivityTraceTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR,
                        id, className, operationId),
                        (int) duration);
            } else if (memoryInfo.isCollection()) {
                statsForObject.put(new ActivityTraceTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR,
                        id, className, operationId),
                        (int) duration);
            } else {
                // The cast holds because the constructor only accepts a MemoryObjectMonitor. A
                // null key or a different configuration type leaves the map empty.
                Long key = ((MemoryObjectMonitor) objectMonitor).getIdByKey(id);
                if (null != key && ThresholdLookup.getConfiguration(key).getType() == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
                    statsForObject.put(new ActivityTraceTarget(ActivityTraceTargetType.CACHE_ACCESSOR, id, className,
                            operationId),
                            (int) duration);
                }
            }
        }
        if (!statsForObject.isEmpty()) {
            monitorWriter.trackActivities(statsForObject);
        }
        return true;
    }

    /**
     * Converts minutes to milliseconds before tracking, e.g. 5 minutes becomes 5 * 60 * 1000 =
     * 300000. The target is identified by type and name rather than by object id.
     */
    public void addTimedEntry(String operationType, String targetName, int durationMinutes) {
        int duration = durationMinutes * 60 * 1000;
        Map<ActivityTraceTarget, Integer> accessors = new HashMap<ActivityTraceTarget, Integer>(1);
        accessors.put(new ActivityTraceTarget(operationType, targetName), duration);
        monitorWriter.trackActivities(accessors);

    }

    /**
     * The three flush methods only delegate to the writer, which owns the buffered activity, dump
     * and summary data.
     */
    public void flushWriter() {
        monitorWriter.flush();
    }

    public void flushAllDumps() {
        monitorWriter.flushDumps();
    }

    public void flushSummaries() {
        monitorWriter.flushSummaries();
    }

    /**
     * Reads the duration in minutes from the operation properties and returns milliseconds. With
     * no properties, or a value parseInt cannot read, the 10-minute default gives 600000; a value
     * of 3 gives 180000.
     */
    private long getOperationDuration(AppAgentOperation operation) {

        int duration = defaultDurationMinutes;
        NameValuePair[] properties = operation.getProperties();
        if (null != properties && properties.length > 0) {
            Map<String, String> propertyMap = NameValuePair.convertNameValuePairsToMap(properties);
            duration = StringUtils.parseInt(propertyMap.get(encodedStrings[7]), defaultDurationMinutes);
        }
        return duration * 60 * 1000;
    }

    /**
     * Follows the same decision order as collectAccessors but writes into the caller's map and
     * returns right after the first match. This lets processOperations batch targets from many
     * operations. It returns true in every branch; only a thrown exception changes the outcome.
     */
    public boolean collectAccessorsInto(long objectId, String operationName, Map<ActivityTraceTarget, Integer>
            activityTrackerTargets, long durationMS, long operationId) throws ClassNotFoundException {
        CachedObjectInfo cachedObject = objectMonitor.getEntry(objectId);
        if (null != cachedObject) {
            activityTrackerTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR,
                    objectId, cachedObject.getName(), operationId),
                    (int) durationMS);
            return true;
        }
        // Records FAILED against the operation id, which getOperationStatuses reports later, and
        // treats the operation as handled.
        if (!objectMonitor.hasCollected(objectId)) {
            log.info(new StringBuilder().append(operationName).append(encodedStrings[0]).append(objectId).toString());
            operationStatuses.put(operationId, AppAgentOperationStatus.FAILED);
            return true;
        }
        MemoryObjectInfo memoryObjectInfo = objectMonitor.getRecord(objectId);
        String className = memoryObjectInfo.getClassName();
        if (memoryObjectInfo.isMap()) {
            activityTrackerTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR,
                    objectId, className, operationId), (int) durationMS);
            return true;
        }
        if (memoryObjectInfo.isCollection()) {
            activityTrackerTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR,
                    objectId, className, operationId), (int) durationMS);
            return true;
        }
        // Reached only for objects that are neither maps nor collections. Without a
        // MEMORY_STRUCTURE configuration nothing is added.
        Long key = ((MemoryObjectMonitor) objectMonitor).getIdByKey(objectId);
        if (null != key && ThresholdLookup.getConfiguration(key).getType() == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
            activityTrackerTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.CACHE_ACCESSOR,
                    objectId, className, operationId),
                    (int) durationMS);
        }
        return true;
    }

    /**
     * Ignores the event object and notifies the writer with the fixed id -1.
     */
    @Override
    public void onObjectEvent(Object object) {
        if (stopped) {
            return;
        }
        monitorWriter.notifyActivity(-1L);
    }

    /**
     * Looks the instance up by identity first and falls back to its class name. If neither lookup
     * yields an id, the allocation is ignored.
     */
    @Override
    public void trackObjectAllocation(Object obj, int methodId) {
        if (stopped) {
            return;
        }
        Long cacheKey = objectMonitor.getObjectId(obj);
        if (null == cacheKey) {
            cacheKey = objectMonitor.getIdByName(obj.getClass().getName());
            if (null == cacheKey) {
                return;
            }
        }
        monitorWriter.notifyActivity(cacheKey);
    }

    /**
     * Records the instance only while running, with object monitoring enabled, and when the dump
     * tracker is tracking the id found for its class name.
     */
    @Override
    public void trackObjectInstance(Object obj, int methodId) {
        if (!stopped && ObjectMonitorConfig.isEnabled()) {
            Long cacheKey = objectMonitor.getIdByName(obj.getClass().getName());
            if (null != cacheKey && dumpProcessor.isTracked(cacheKey)) {
                objectMonitor.trackObject(obj, methodId, ApplicationDiagnosticDataType.TRACKED_OBJECT);
            }
        }
    }

    /**
     * The same ids update the summary processor's tracked set and are marked completed in the dump
     * tracker.
     */
    public void updateTrackedIds(Collection<Long> cacheObjectIds) {
        if (stopped) {
            return;
        }
        summaryProcessor.updateTrackedIds(cacheObjectIds);
        dumpProcessor.addCompletedIds(cacheObjectIds);
    }

    /**
     * Merges statuses in a fixed order: local FAILED entries, then writer, summary processor,
     * drained dump tracker and collections registry. A later source overwrites an earlier one for
     * the same operation id. Local entries are cleared after copying, so each is reported once.
     * When stopped, an empty map is returned and nothing is drained.
     */
    public Map<Long, AppAgentOperationStatus> getOperationStatuses() {

        if (stopped) { return Collections.emptyMap(); }
        Map<Long, AppAgentOperationStatus> retVal = new HashMap<Long, AppAgentOperationStatus>();
        retVal.putAll(operationStatuses);
        retVal.putAll(monitorWriter.getStatuses());
        retVal.putAll(summaryProcessor.getStatuses());
        retVal.putAll(dumpProcessor.drainStatuses());
        retVal.putAll(collectionsRegistry.getStatuses());
        operationStatuses.clear();
        return retVal;
    }
    /**
     * Holds the twelve decoded strings used for operation names, property keys and log texts,
     * indexed 0 to 11 in the order the initializer builds them.
     */
    private static final String[] encodedStrings;

    static {
        // The size matches the twelve decode blocks below, each of which fills the next slot
        // through index++.
        String[] strings = new String[12];
        String string;
        int index = 0;
        string = "";
        char[] charArray = string.toCharArray();
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses 7 % 5 = 2 and key 0x29, and position 10 uses 0x24 again.
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        // The decoded text is interned, so equal strings share one instance; the equals checks in
        // processOperations do not rely on that.
        string = new String(charArray).intern();
        strings[index++] = string;
        // Every later block repeats the same decode with the same five keys and stores its result
        // at the next index.
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        // Twelfth and last block, filling index 11, the log text used when a summary request
        // throws.
        string = "";
        charArray = string.toCharArray();
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (c ^ 0x24);
                    break;
                case 1:
                    charArray[i] = (char) (c ^ 0x55);
                    break;
                case 2:
                    charArray[i] = (char) (c ^ 0x29);
                    break;
                case 3:
                    charArray[i] = (char) (c ^ 0x02);
                    break;
                default:
                    charArray[i] = (char) (c ^ 0x5c);
                    break;
            }
        }
        string = new String(charArray).intern();
        strings[index++] = string;
        // The table is published only after all twelve slots are filled, so no reader sees a
        // partly built array.
        encodedStrings = strings;
    }
}
