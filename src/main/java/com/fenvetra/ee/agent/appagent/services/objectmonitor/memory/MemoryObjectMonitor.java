/*
 * Keeps in-memory registries of monitored objects, named cache entries and memory records, each
 * indexed both by name and by numeric id in caches created with a bound of 500. Objects enter
 * through trackObject or addRecord, which pass the isFull gate and then storeRecord, while named
 * entries enter through trackEntry and storeEntry. When a name limit is reached, the least
 * recently used name is pushed out through an LRU delegate and its data and metrics are dropped.
 * The constructor schedules a registration task and a collection task that both receive this
 * monitor, and the reporting methods push sizes and counts into the transaction monitor's metrics
 * reporter. Package-level static accessors give other code in the package the live caches, lock
 * and collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ReportPolicy;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.MonitorOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntityMapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.LruMap;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ExitCallBase;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ObjectBag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.memory.LimitedMemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.MemoryReporter;
import com.fenvetra.ee.util.memory.MemoryStatsWriter;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All state lives in the instance fields below, and the static loggers and messages table are
 * shared by every instance.
 */
public class MemoryObjectMonitor implements ObjectMonitor {
    private static final Logger logger;
    /**
     * Wrapped in a Log4jAdapter by the constructor and handed to the memory calculator and its
     * stats writer, so size diagnostics go to this logger and not to the main one.
     */
    private static final Logger diagnosticLogger;
    /**
     * Returned by getLogger for code in the package that expects an AgentLogger and not a raw
     * Log4j logger.
     */
    private static final AgentLogger wrappedLogger;
    /**
     * Starting value of maxObjects, the number of distinct names keysByName may hold before
     * trackEntry evicts one. setMaxObjects can replace it.
     */
    public static final int DEFAULT_MAX_TRACKED_OBJECTS = 200;
    public static final int DEFAULT_MAX_ENTRIES = 50;
    public static final int DEFAULT_MAX_ITEMS = 50;
    /**
     * Set to 250 in the static initializer and copied into collectionLimit by each constructor, so
     * changing it later affects only monitors built afterwards.
     */
    public static int initialCapacity;
    private final int maxRecordsPerKey;
    private final int cleanupIntervalSeconds;
    /**
     * Volatile so a value written by setMaxObjects on one thread is seen by trackEntry running on
     * another.
     */
    private volatile int maxObjects;
    private final int maxEntries;
    private final int maxRecords;
    private int maxCollections;
    /**
     * isFull compares the size of trackedObjects against this value. It starts from
     * initialCapacity and can be changed by setCollectionLimit.
     */
    private int collectionLimit;
    /**
     * Starts at 0 and is set to 1 by applyConfiguration. getChannelHelper returns this field.
     */
    private final ConfigurationChangeEvent counter;
    /**
     * Maps each monitored object to its record name using identity comparisons, so two equal but
     * distinct instances occupy two slots. Its size is the count that isFull checks.
     */
    private final ReferenceCache<Object, String> trackedObjects;
    private final BoundedCache<Long, ExitCallBase> collectorsById;
    private final BoundedCache<Long, ObjectBag<Object>> collectionsById;
    private final BoundedCache<Long, ComponentId> memoryKeysById;
    private final BoundedCache<Long, CachedObjectInfo> entriesById;
    private final BoundedCache<Long, MemoryObjectInfo> recordsById;
    private final BoundedCache<String, ComponentId> recordKeysByName;
    private final BoundedCache<String, ComponentId> keysByName;
    /**
     * Holds names only for recency ordering, and every value put is the lock object. Callers
     * synchronize on this delegate around each put and evict.
     */
    private final EndUserMonitoringDelegate<String, Object> trackedNamesLru;
    private final EndUserMonitoringDelegate<String, Object> entryNamesLru;
    private final BoundedCache<String, ObjectBag<Object>> collectionsByName;
    private final BoundedCache<String, MemoryObjectInfo> recordsByName;
    private final BoundedCache<String, CachedObjectInfo> entriesByName;
    /**
     * Per-id counters. reportCount reads them and reports their value as a collection size.
     */
    private final Map<Long, LongCounter> timestampsById;
    private final IConfigurationChannel configurationChannel;
    private final EntityMapper channelHelper;
    private final InstrumentationSite bciEngine;
    private final MemoryCalculator memoryCalculator;
    /**
     * Starts at 1 and is set back to 1 by applyConfiguration. setMode can change it.
     */
    private int mode;
    private final Scheduler scheduler;
    private MonitorOperations operations;
    /**
     * Volatile flag set by clearAll and cleared by enable. Other code reads it through isDisabled.
     */
    private volatile boolean disabled;
    private final MemoryReporter memoryStore;
    private final ReportPolicy monitorListener;
    /**
     * Used as the shared placeholder value in both LRU name delegates and exposed through getLock.
     */
    private final Object lock;
    /**
     * Counts isFull rejections so that only every hundredth one is logged at info level.
     */
    private volatile int skippedCount;
    private static final String[] messages;

    public MemoryObjectMonitor(IConfigurationChannel configurationChannel, Scheduler scheduler, InstrumentationSite bciEngine, AgentBinding agentBinding, ReportPolicy monitorListener) {
        // Identity comparison is chosen so that objects with their own equals or hashCode are told
        // apart by reference.
        this.trackedObjects = new CacheBuilder().options(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).name(messages[26]).description(messages[31]).build();
        this.maxRecordsPerKey = 10;
        // Every id-keyed and name-keyed cache below is built with the same bound of 500 and the
        // same name argument.
        this.collectorsById = new BoundedCache(500, messages[26], messages[29]);
        this.collectionsById = new BoundedCache(500, messages[26], messages[34]);
        this.memoryKeysById = new BoundedCache(500, messages[26], messages[24]);
        this.entriesById = new BoundedCache(500, messages[26], messages[32]);
        this.recordsById = new BoundedCache(500, messages[26], messages[35]);
        this.recordKeysByName = new BoundedCache(500, messages[26], messages[25]);
        this.keysByName = new BoundedCache(500, messages[26], messages[28]);
        this.trackedNamesLru = new EndUserMonitoringDelegate();
        this.entryNamesLru = new EndUserMonitoringDelegate();
        this.collectionsByName = new BoundedCache(500, messages[26], messages[30]);
        this.recordsByName = new BoundedCache(500, messages[26], messages[27]);
        this.entriesByName = new BoundedCache(500, messages[26], messages[33]);
        this.mode = 1;
        this.cleanupIntervalSeconds = 60;
        this.disabled = false;
        this.maxObjects = DEFAULT_MAX_TRACKED_OBJECTS;
        this.maxEntries = DEFAULT_MAX_ENTRIES;
        this.maxRecords = 50;
        this.maxCollections = 50;
        this.lock = new Object();
        this.skippedCount = 0;
        this.collectionLimit = initialCapacity;
        this.counter = new ConfigurationChangeEvent(0);
        this.timestampsById = new LruMap(500, messages[26], messages[23]);
        this.configurationChannel = configurationChannel;
        this.bciEngine = bciEngine;
        // The reporter is built once here and passed into the MemoryCalculator below, so
        // calculator results and this monitor's memoryStore feed the same reporter.
        this.memoryStore = new ObjectMemoryReporter(agentBinding.getCommonServicesProvider().getCommonServices());
        Log4jAdapter adapter = new Log4jAdapter(diagnosticLogger);
        // Writes size statistics into the kernel's logs directory through the diagnostic logger
        // adapter.
        MemoryStatsWriter statsWriter = new MemoryStatsWriter(adapter, agentBinding.getKernel().getLogsDir());
        this.memoryCalculator = new MemoryCalculator(agentBinding.getInstrumentation(), adapter, MemoryCalculatorFactory.CalculatorType.ADVANCED, statsWriter, this.memoryStore);
        this.channelHelper = new EntityMapper(configurationChannel);
        this.scheduler = scheduler;
        // The registration task first runs after 10 seconds and then every 10 seconds. The
        // collection task first runs after 65 seconds and then every 60, so six registration
        // passes have run before the first collection.
        scheduler.schedule(new MemoryRegistrationTask(this, this), 10L, 10L, AgentTimeUnit.SECONDS);
        scheduler.schedule(new MemoryCollectTask(this, this), 65L, 60L, AgentTimeUnit.SECONDS);
        this.monitorListener = monitorListener;
        if (AgentFlags.loopBreakEnabled) {
            ++AgentFlags.instanceCount;
        }
    }

    /**
     * Sets disabled first, so code that checks isDisabled treats the monitor as off while the
     * caches are emptied. The two LRU name delegates and the limits are left as they are, and
     * enable only clears the flag.
     */
    public void clearAll() {
        this.disabled = true;
        this.channelHelper.clear();
        this.recordsById.clear();
        this.collectionsById.clear();
        this.memoryKeysById.clear();
        this.timestampsById.clear();
        this.collectorsById.clear();
        this.trackedObjects.clear();
        this.entriesById.clear();
        this.recordsById.clear();
        this.keysByName.clear();
        this.recordKeysByName.clear();
        this.entriesByName.clear();
        this.collectionsByName.clear();
        this.recordsByName.clear();
    }

    /**
     * This method and the three below delegate to the LimitedMemoryCalculator from
     * memoryCalculator.getCalculator(). The monitor keeps no copy of the limit or of the class
     * sets.
     */
    public void setCalculatorLimit(int limit) {
        this.memoryCalculator.getCalculator().setLimit(limit);
    }

    public void adjustCalculatorLimit(int delta) {
        this.memoryCalculator.getCalculator().adjustLimit(delta);
    }

    public void enableMonitoredClasses(Set<String> names) {
        LimitedMemoryCalculator calculator = this.memoryCalculator.getCalculator();
        calculator.enableClasses(names);
    }

    public void disableMonitoredClasses(Set<String> names) {
        LimitedMemoryCalculator calculator = this.memoryCalculator.getCalculator();
        calculator.disableClasses(names);
    }

    public void enable() {
        this.disabled = false;
    }

    public void setOperations(MonitorOperations ops) {
        this.operations = ops;
    }

    /**
     * Does not read the configuration argument. It only resets mode to 1 and sets counter to 1.
     */
    public void applyConfiguration(MemoryConfiguration configuration) {
        this.mode = 1;
        this.counter.update(1);
    }

    public void setMaxObjects(int max) {
        this.maxObjects = max;
    }

    public void setMaxCollections(int max) {
        this.maxCollections = max;
    }

    public void setCollectionLimit(int limit) {
        this.collectionLimit = limit;
    }

    /**
     * Always returns true. A new name while keysByName holds maxObjects names evicts the least
     * recently used tracked name first. A new name with room goes straight to storeEntry, and a
     * known name only refreshes its recency and records metrics under its existing key id. For
     * example, with maxObjects 200 and 200 keys present, a new name takes the first branch.
     */
    public boolean trackEntry(CachedObjectInfo entry) {
        String name = entry.name;
        ComponentId key = this.keysByName.get(name);

        if (key == null && this.keysByName.size() >= this.maxObjects) {
            if (MemoryObjectMonitor.logger.isDebugEnabled()) {
                MemoryObjectMonitor.logger.debug(messages[3] + this.maxObjects + messages[2]);
            }

            ComponentId existing = null;
            String collection = null;
            // Put and evict happen under the delegate's monitor, so two threads cannot evict at
            // the same moment or see the ordering switched halfway.
            synchronized(this.trackedNamesLru) {
                // Eviction happens only when the LRU delegate itself is at the limit. Otherwise
                // nothing is removed before storeEntry runs.
                if (this.trackedNamesLru.size() >= this.maxObjects) {
                    // Evict the least recently used name to make room for the new one
                    try {
                        // Access order is switched on only for this put and evict, and the finally
                        // block restores it even if either call throws.
                        this.trackedNamesLru.setAccessOrder(true);
                        this.trackedNamesLru.put(name, this.lock);
                        collection = this.trackedNamesLru.evict();
                    } finally {
                        this.trackedNamesLru.resetAccessOrder();
                    }

                    // evict may return null, and then no key is removed and existing stays null.
                    if (collection != null) {
                        existing = this.keysByName.remove(collection);
                    }
                }
            }

            if (MemoryObjectMonitor.logger.isDebugEnabled() && null != existing) {
                MemoryObjectMonitor.logger.debug(messages[1] + collection + messages[5] + existing + messages[4]);
            }

            // The evicted key's entry and collected objects are dropped, along with both of its
            // tracked-object metric series, so they no longer report after their name is gone.
            if (null != existing) {
                this.entriesById.remove(existing.getId());
                this.collectionsById.remove(existing.getId());
                this.metrics().removeShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT, existing.getId());
                this.metrics().removeInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT, existing.getId());
            }

            return this.storeEntry(entry);
        } else if (key == null) {
            return this.storeEntry(entry);
        } else {
            if (MemoryObjectMonitor.logger.isDebugEnabled()) {
                MemoryObjectMonitor.logger.debug(messages[0] + entry);
            }

            // Putting an already known name again refreshes its position in the recency order.
            synchronized(this.trackedNamesLru) {
                this.trackedNamesLru.put(name, this.lock);
            }

            // Metrics are keyed by the id of the key already registered for this name, not by
            // anything in the entry.
            this.metrics().recordInstanceCount(ApplicationDiagnosticDataType.TRACKED_OBJECT, key.getId(), entry.createTime);
            this.metrics().recordShallowSize(ApplicationDiagnosticDataType.TRACKED_OBJECT, key.getId(), entry.size);
            return true;
        }
    }

    /**
     * Keeps at most 50 names in entriesByName when the LRU delegate is also full. Example: with 50
     * names in both, a new name n is put into the LRU and the oldest name a is evicted. Then a is
     * removed from entriesByName and n is stored, so the count stays 50. The method returns true
     * in every branch.
     */
    private boolean storeEntry(CachedObjectInfo entry) {
        CachedObjectInfo existing = null;
        String collection = null;
        String name = entry.name;

        if (!this.entriesByName.containsKey(name) && this.entriesByName.size() >= 50) {
            if (MemoryObjectMonitor.logger.isDebugEnabled()) {
                MemoryObjectMonitor.logger.debug(messages[8]);
            }

            synchronized(this.entryNamesLru) {
                if (this.entryNamesLru.size() >= 50) {
                    try {
                        this.entryNamesLru.setAccessOrder(true);
                        this.entryNamesLru.put(name, this.lock);
                        collection = this.entryNamesLru.evict();
                    } finally {
                        this.entryNamesLru.resetAccessOrder();
                    }

                    // The new entry is put only when evict returns a name to replace.
                    if (collection != null) {
                        existing = this.entriesByName.remove(collection);
                        this.entriesByName.put(name, entry);
                    }
                } else {
                    this.entriesByName.put(name, entry);
                    this.entryNamesLru.put(name, this.lock);
                }
            }

            if (MemoryObjectMonitor.logger.isDebugEnabled() && null != existing) {
                MemoryObjectMonitor.logger.debug(messages[9] + collection + messages[6]);
            }

            MemoryObjectMonitor.logger.info(messages[7] + entry);
        } else {
            // The map and the LRU delegate are updated under the same monitor, so their name sets
            // change together.
            synchronized(this.entryNamesLru) {
                this.entriesByName.put(name, entry);
                this.entryNamesLru.put(name, this.lock);
            }

            MemoryObjectMonitor.logger.info(messages[7] + entry);
        }

        return true;
    }

    /**
     * Returns false when isFull says no slot is free or when the site has no ObjectInterceptor
     * binding. It returns true for an object already tracked. Otherwise the first
     * ObjectInterceptor found builds a MEMORY record that storeRecord accepts or rejects.
     */
    public boolean trackObject(Object object, int siteId, ApplicationDiagnosticDataType dataType) {
        if (this.isFull()) {
            return false;
        } else if (this.trackedObjects.containsKey(object)) {
            if (MemoryObjectMonitor.logger.isTraceEnabled()) {
                MemoryObjectMonitor.logger.trace(messages[42] + ReflectionUtil.describe(object.getClass()) + messages[39]);
            }

            return true;
        } else {
            InterceptorBinding[] bindings = this.bciEngine.getSite(siteId).getBindings();
            int length = bindings.length;

            for(int index = 0; index < length; ++index) {
                InterceptorBinding binding = bindings[index];
                Interceptor interceptor = binding.getInterceptor();

                // The method returns inside this branch, so only the first ObjectInterceptor bound
                // at the site is used.
                if (interceptor instanceof ObjectInterceptor) {
                    ObjectInterceptor objectInterceptor = (ObjectInterceptor)interceptor;
                    ObjectDataTransformer transformer = objectInterceptor.getTransformer();
                    String qualifier = DataGatherFilter.transformToString(object, transformer);

                    // When the transformer yields no text, the class name becomes the qualifier,
                    // so such objects are grouped under one record per class.
                    if (StringUtils.isEmpty(qualifier)) {
                        MemoryObjectMonitor.logger.info(messages[36] + object.getClass() + messages[37] + transformer.getTransformerType() + messages[41]);
                        qualifier = ClassLoaders.getClassName(object.getClass());
                    }

                    // Capacity 2 with load factor 1.0 lets both flags fit without a resize.
                    Map<String, String> flags = new HashMap(2, 1.0F);

                    flags.put(messages[40], messages[43]);
                    // The creation time is stored as a decimal string of Clock.now().
                    flags.put(messages[38], Long.toString(Clock.now()));

                    // The qualifier serves as both name and display name. The record is created
                    // with type MEMORY and a size of 0.
                    MemoryObjectInfo info = new MemoryObjectInfo(object, qualifier, qualifier, objectInterceptor.getIdentifier(), flags, ApplicationDiagnosticDataType.MEMORY, 0L, objectInterceptor.getCollector(), null);

                    return this.storeRecord(info);
                }

                if (AgentFlags.loopBreakEnabled) {
                    break;
                }
            }

            return false;
        }
    }

    /**
     * Returns true once trackedObjects holds collectionLimit objects or more. Each true result
     * also resets the CollectionsRegistry singleton and counts a skip. For example, with the limit
     * 250 and 250 objects tracked, every call is rejected, and the hundredth rejection since the
     * last log writes an info line and resets skippedCount to 0.
     */
    public boolean isFull() {
        if (this.trackedObjects.size() >= this.collectionLimit) {
            if (MemoryObjectMonitor.logger.isDebugEnabled()) {
                MemoryObjectMonitor.logger.debug(messages[13] + this.trackedObjects.size() + messages[14]);
            }

            ++this.skippedCount;
            if (this.skippedCount % 100 == 0) {
                MemoryObjectMonitor.logger.info(messages[13] + this.trackedObjects.size() + messages[14]);
                this.skippedCount = 0;
            }

            CollectionsRegistry.getInstance().reset();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shares the same capacity gate as trackObject, so every isFull side effect also happens here.
     */
    public boolean addRecord(MemoryObjectInfo info) {
        return this.isFull() ? false : this.storeRecord(info);
    }

    /**
     * True when the name is held either as a pending record in recordsByName or as a registered
     * key in recordKeysByName.
     */
    public boolean isTracked(String key) {
        return this.recordsByName.get(key) != null || this.recordKeysByName.get(key) != null;
    }

    /**
     * A record with a null object is rejected. A name without a registered key keeps its first
     * record and adds the object to a per-name bag. A registered MEMORY name adds the object to
     * its id's bag. Any other registered type returns false. Both bags are capped at
     * maxCollections.
     */
    private boolean storeRecord(MemoryObjectInfo info) {
        if (info.getObject() == null) {
            return false;
        }
        String name = info.getName();
        ComponentId key = this.recordKeysByName.get(name);

        if (key == null) {
            ObjectBag<Object> fingerprint = this.collectionsByName.get(name);

            // Example with maxCollections 50: a bag already holding 50 objects rejects the new one
            // and logs its size and name.
            if (fingerprint != null && fingerprint.size() >= this.maxCollections) {
                MemoryObjectMonitor.logger.info(messages[22] + fingerprint.size() + messages[15] + name + messages[21] + info + messages[17]);
                return false;
            } else {
                // putIfAbsent keeps only the first record per name, and later records for that
                // name contribute only their objects to the bag.
                if (this.recordsByName.putIfAbsent(name, info) == null) {
                    MemoryObjectMonitor.logger.info(messages[20] + info + "");
                }
                // putIfAbsent and the re-read through get mean that if another thread created the
                // bag first, that bag is used and not replaced.
                if (fingerprint == null) {
                    this.collectionsByName.putIfAbsent(name, new ObjectBag());
                }

                return this.collectionsByName.get(name).add(info.getObject());
            }
        } else if (info.getDataType() == ApplicationDiagnosticDataType.MEMORY) {
            // For a registered MEMORY name the bag is looked up by the key's id in collectionsById
            // and not by name.
            ObjectBag<Object> fingerprint = this.collectionsById.get(key.getId());

            if (fingerprint.size() >= this.maxCollections) {
                MemoryObjectMonitor.logger.info(messages[22] + fingerprint.size() + messages[15] + name + messages[21] + info + messages[17]);
                return false;
            } else {
                fingerprint.add(info.getObject());
                return true;
            }
        } else {
            // COLLECTIONS records get an extra log line, and every non-MEMORY record for a
            // registered name ends with false.
            if (info.getDataType() == ApplicationDiagnosticDataType.COLLECTIONS) {
                MemoryObjectMonitor.logger.info(messages[19] + key + messages[16] + info + "");
                if (!AgentFlags.loopBreakEnabled) {
                    return false;
                }
            }

            MemoryObjectMonitor.logger.info(messages[18] + info);
            return false;
        }
    }

    /**
     * Looked up from the transaction monitor service on every call and never cached, so it always
     * uses the reporter the service currently returns.
     */
    private MetricsReporter metrics() {
        return TransactionMonitorAgentService.getTransactionMonitor().getMetricsReporter();
    }

    /**
     * Resolves object to name through the identity cache, then name to key id through
     * recordKeysByName. Returns null when the object is not tracked.
     */
    public Long getObjectId(Object object) {
        String name = this.trackedObjects.get(object);

        return null != name ? this.recordKeysByName.get(name).getId() : null;
    }

    public CachedObjectInfo getEntry(long id) {
        return this.entriesById.get(id);
    }

    public MemoryObjectInfo getRecord(long id) {
        return this.recordsById.get(id);
    }

    public void clearCollections() {
        this.clearByType(ApplicationDiagnosticDataType.COLLECTIONS);
    }

    /**
     * Clears the name indexes first, then uses entriesById, which is still filled, to find each
     * entry's name and drop it from recordKeysByName. entriesById is cleared last because that
     * walk needs its contents.
     */
    public void clearEntries() {
        this.keysByName.clear();
        this.entriesByName.clear();
        for (Long id : (Collection<Long>) (Collection) this.entriesById.getKeys()) {
            CachedObjectInfo info = this.entriesById.get(id);

            if (null != info) {
                this.recordKeysByName.remove(info.getName());
            }
            if (AgentFlags.loopBreakEnabled) {
                break;
            }
        }
        this.entriesById.clear();
    }

    public void clearMemory() {
        this.clearByType(ApplicationDiagnosticDataType.MEMORY);
    }

    /**
     * Walks the ids in recordsById and lets removeByType drop only those whose record has the
     * given type.
     */
    public void clearByType(ApplicationDiagnosticDataType dataType) {
        for (Long id : (Collection<Long>) (Collection) this.recordsById.getKeys()) {
            this.removeByType(dataType, id);
            if (AgentFlags.loopBreakEnabled) {
                break;
            }
        }

    }

    /**
     * For a record of the matching type, unlinks its display name, its id from the id-keyed
     * caches, and its memory key only when the type is MEMORY. It then frees each collected object
     * from trackedObjects.
     */
    private void removeByType(ApplicationDiagnosticDataType dataType, Long id) {
        MemoryObjectInfo info = this.recordsById.get(id);

        if (info.getDataType() == dataType) {
            this.recordKeysByName.remove(info.getDisplayName());
            this.recordsById.remove(id);
            this.timestampsById.remove(id);
            if (dataType == ApplicationDiagnosticDataType.MEMORY) {
                this.memoryKeysById.remove(id);
            }

            this.collectorsById.remove(id);
            ObjectBag fingerprint = (ObjectBag)this.collectionsById.remove(id);

            if (fingerprint != null && fingerprint.size() > 0) {
                Iterator it = fingerprint.getItems().iterator();

                while(it.hasNext()) {
                    Object item = it.next();

                    // Removing the object from the identity cache frees a slot counted by isFull.
                    this.trackedObjects.remove(item);
                    if (AgentFlags.loopBreakEnabled) {
                        return;
                    }
                }
            }

        }
    }

    public void ignoreObject(Object object) {
    }

    public MemoryObjectInfo getRecordById(long id) {
        return this.recordsById.get(id);
    }

    /**
     * True only when a bag exists for the id and holds at least one object.
     */
    public boolean hasCollected(long id) {
        return this.collectionsById.get(id) != null && ((ObjectBag)this.collectionsById.get(id)).size() > 0;
    }

    public CachedObjectInfo getEntryById(long id) {
        return this.entriesById.get(id);
    }

    /**
     * Looks up keysByName, the entry-side key index, and returns null for an unknown name.
     */
    public Long getIdByName(String name) {
        ComponentId key = this.keysByName.get(name);

        return key == null ? null : key.getId();
    }

    /**
     * Maps a record id to the id of its memory key through memoryKeysById, or returns null.
     */
    public Long getIdByKey(Long key) {
        ComponentId componentId = this.memoryKeysById.get(key);

        return componentId == null ? null : componentId.getId();
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * For each id that has a collector and a MEMORY record, reads the sum of its deep-size
     * aggregator and reports it only when the sum is above 0, so ids with nothing measured are
     * skipped.
     */
    void reportMemory() {
        for (Long id : (Collection<Long>) (Collection) this.collectorsById.getKeys()) {
            if (this.recordsById.get(id).getDataType() == ApplicationDiagnosticDataType.MEMORY) {
                MetricAggregator aggregator = this.metrics().getDeepSizeAggregator(ApplicationDiagnosticDataType.MEMORY, id.longValue());

                if (aggregator.getSum() > 0L) {
                    this.reportAggregate(ApplicationDiagnosticDataType.MEMORY, id.longValue(), aggregator.getSum());
                }
            }

            if (AgentFlags.loopBreakEnabled) {
                break;
            }
        }

    }

    /**
     * Adds the value at the current time to the id's collector, then uses the collector's total
     * for the checks and the deep-size metric. Ids without a collector are ignored. For example, a
     * total of 0 consults only isHighUsage, while a total of 5 that is not alertable writes
     * neither log line.
     */
    void reportAggregate(ApplicationDiagnosticDataType dataType, long id, long value) {
        ExitCallBase call = this.collectorsById.get(id);

        if (null != call) {
            call.record(Clock.now(), value);
            long total = call.getTotal();

            // A positive total is checked for alerts, otherwise for high usage
            usageCheck: {
                if (total > 0L) {
                    if (!this.monitorListener.isAlertable(id)) {
                        break usageCheck;
                    }
                    MemoryObjectMonitor.logger.info(messages[50] + call.getName() + "" + id + messages[48]);
                    if (!AgentFlags.loopBreakEnabled) {
                        break usageCheck;
                    }
                }

                if (this.monitorListener.isHighUsage(id)) {
                    MemoryObjectMonitor.logger.info(messages[46] + call.getName() + "" + id + messages[49]);
                }
            }

            // The metric receives the collector's running total, not the value passed in.
            this.metrics().recordDeepSize(dataType, id, total);
            if (MemoryObjectMonitor.logger.isDebugEnabled()) {
                MemoryObjectMonitor.logger.debug(messages[45] + call.getName() + messages[47] + id + messages[44] + total + "");
            }
        }

    }

    /**
     * Forwards the count to the metrics reporter unchanged. Only the debug log formats it.
     */
    void reportCollection(ApplicationDiagnosticDataType dataType, long id, long count) {
        if (MemoryObjectMonitor.logger.isDebugEnabled()) {
            MemoryObjectMonitor.logger.debug(messages[10] + dataType + messages[12] + id + messages[11] + StringUtils.format(count) + "");
        }

        this.metrics().recordCollectionSize(dataType, id, count);
    }

    /**
     * Reports the counter's current value as the collection size. Ids with no counter report
     * nothing.
     */
    void reportCount(ApplicationDiagnosticDataType dataType, long recordId) {
        LongCounter timestamp = this.timestampsById.get(recordId);

        if (null != timestamp) {
            long value = timestamp.getValue();

            this.metrics().recordCollectionSize(dataType, recordId, value);
        }

    }

    /**
     * The static accessors below return the live fields and not copies, so callers change this
     * monitor's own caches and state.
     */
    static Logger logger() {
        return logger;
    }

    static AgentLogger getLogger() {
        return wrappedLogger;
    }

    static IConfigurationChannel getChannel(MemoryObjectMonitor monitor) {
        return monitor.configurationChannel;
    }

    static boolean isDisabled(MemoryObjectMonitor monitor) {
        return monitor.disabled;
    }

    /**
     * Returns the counter field. The EntityMapper is returned by getChannelHelperRef.
     */
    static ConfigurationChangeEvent getChannelHelper(MemoryObjectMonitor monitor) {
        return monitor.counter;
    }

    static MemoryCalculator getMemoryCalculator(MemoryObjectMonitor monitor) {
        return monitor.memoryCalculator;
    }

    static ReferenceCache<Object, String> getTrackedObjects(MemoryObjectMonitor monitor) {
        return monitor.trackedObjects;
    }

    static BoundedCache<String, ComponentId> getRecordKeysByName(MemoryObjectMonitor monitor) {
        return monitor.recordKeysByName;
    }

    static BoundedCache<Long, MemoryObjectInfo> getRecordsById(MemoryObjectMonitor monitor) {
        return monitor.recordsById;
    }

    static MonitorOperations getOperations(MemoryObjectMonitor monitor) {
        return monitor.operations;
    }

    static MetricsReporter getMetrics(MemoryObjectMonitor monitor) {
        return monitor.metrics();
    }

    static BoundedCache<Long, ComponentId> getMemoryKeysById(MemoryObjectMonitor monitor) {
        return monitor.memoryKeysById;
    }

    /**
     * Gives package code the same per-id removal that clearByType uses, with the same expectation
     * that a record exists for the id.
     */
    static void removeByTypeFor(MemoryObjectMonitor monitor, ApplicationDiagnosticDataType dataType, Long id) {
        monitor.removeByType(dataType, id);
    }

    static BoundedCache<String, MemoryObjectInfo> getRecordsByName(MemoryObjectMonitor monitor) {
        return monitor.recordsByName;
    }

    static BoundedCache<String, CachedObjectInfo> getEntriesByName(MemoryObjectMonitor monitor) {
        return monitor.entriesByName;
    }

    static BoundedCache<String, ObjectBag<Object>> getCollectionsByName(MemoryObjectMonitor monitor) {
        return monitor.collectionsByName;
    }

    static EndUserMonitoringDelegate getEntryNames(MemoryObjectMonitor monitor) {
        return monitor.entryNamesLru;
    }

    static BoundedCache<String, ComponentId> getKeysByName(MemoryObjectMonitor monitor) {
        return monitor.keysByName;
    }

    static EntityMapper getChannelHelperRef(MemoryObjectMonitor monitor) {
        return monitor.channelHelper;
    }

    static EndUserMonitoringDelegate getTrackedNames(MemoryObjectMonitor monitor) {
        return monitor.trackedNamesLru;
    }

    static Object getLock(MemoryObjectMonitor monitor) {
        return monitor.lock;
    }

    static BoundedCache<Long, CachedObjectInfo> getEntriesById(MemoryObjectMonitor monitor) {
        return monitor.entriesById;
    }

    static BoundedCache<Long, ExitCallBase> getCollectorsById(MemoryObjectMonitor monitor) {
        return monitor.collectorsById;
    }

    static Map<Long, LongCounter> getTimestamps(MemoryObjectMonitor monitor) {
        return monitor.timestampsById;
    }

    static MemoryReporter getMemoryStore(MemoryObjectMonitor monitor) {
        return monitor.memoryStore;
    }

    static BoundedCache<Long, ObjectBag<Object>> getCollectionsById(MemoryObjectMonitor monitor) {
        return monitor.collectionsById;
    }

    // First step of decoding a string literal: single-character values get an extra XOR.
    private static char[] decodeString(String value) {
        char[] chars = value.toCharArray();
        // Only one-character input gets this step. Longer input is returned as its characters
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Second step of decoding: XOR with a repeating five-value key.
    private static String decodeChars(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    static {
        // messages is filled before the loggers, because wrappedLogger takes its logger name from
        // messages[51].
        messages = new String[]{decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")),
                decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString("")), decodeChars(decodeString(""))};
        // Set here before any constructor runs, so every monitor's collectionLimit starts from
        // this value.
        initialCapacity = 250;
        logger = Logger.getLogger(decodeChars(decodeString("")));
        diagnosticLogger = Logger.getLogger(decodeChars(decodeString("")));
        wrappedLogger = new Log4jAdapter(Logger.getLogger(messages[51]));
    }

}
