/*
 * Runs the agent's snapshot service: it keeps the snapshot, call-stack and hotspot settings in
 * static fields, loads them from agent configuration in configure, changes them one key at a time
 * in servicePropertyChanged, and notifies config observers after each accepted change.
 * setServiceContext, configure, start and allServicesStarted must run in that order, because each
 * one uses state that the one before it sets up. start builds the SnapshotManager3 engine and the
 * static CallTypeRegistry, and most per-transaction methods hand their work to those two.
 * Exit-call methods find the SnapshotRequest on a TransactionContext4 and apply count limits to
 * it; they do nothing or only log when no request is attached. While the transaction monitor
 * reports that limits are overridden, update raises the main limits to Integer.MAX_VALUE and
 * routes pushed changes into a PendingLimits holder until the override ends.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.OperationCall;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.HotspotController;
import com.fenvetra.ee.agent.util.CallStackRecorderFactory;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.agent.configuration.AgentBoundsConfiguration;
import com.fenvetra.ee.util.ConfigPropertyReader;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.SystemPropertyUtil;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionDtoCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The class plays three roles: the snapshot service, a listener for single pushed property changes
 * through servicePropertyChanged, and an Observer of the transaction monitor's limit override
 * through update. Its settings are static, so configure and servicePropertyChanged on any instance
 * change what every reader in the agent sees.
 */
public class SnapshotManager2 implements ISnapshotService, ServicePropertyListener, Observer
{
    /**
     * Assigned in the static initializer only after the message table is built, so nothing earlier
     * in that initializer may log.
     */
    private static final Logger LOG;
    /** Interval at which the snapshot dispatcher sends the pending segments (ms). */
    public static final long SEND_INTERVAL_MS = 10000L;
    /** Whether the call-stack filter's frame rules drop sampled frames. */
    public static volatile boolean frameRulesEnabled = true;
    /**
     * Read from CALL_STACK_CACHE_SIZE_KEY with a default of 20; it becomes Integer.MAX_VALUE while
     * the transaction monitor overrides limits.
     */
    public static volatile int maxCallsPerSnapshot;
    /** Statements that a JDBC statement cache holds, unless the transaction monitor sets its own size. */
    public static volatile int defaultCacheSize = 500;
    /** Distinct statements, executions or batches of one statement that are tracked before its stats overflow. */
    public static volatile int overflowThreshold = 100;
    /**
     * Like the other *_KEY constants, it is built by the static initializer and used in three
     * places: as the lookup key in configure, as the match in servicePropertyChanged and as an
     * entry of propertyKeys.
     */
    private static final String CALL_STACK_CACHE_SIZE_KEY;
    /**
     * A mutable holder rather than an int, so configure and servicePropertyChanged call setValue
     * on it; applyUnlimitedLimits instead swaps in a new holder, and any reference kept from
     * before the override still points at the old one.
     */
    public static volatile ConfigurationChangeEvent sessionCache;
    public static final String PAGE_CACHE_KEY;
    /**
     * Default 20. applyUnlimitedLimits leaves this holder in place, yet pushed changes to its key
     * still go to PendingLimits while an override is active.
     */
    public static volatile ConfigurationChangeEvent exitCallCache;
    public static final String EXIT_CALL_CACHE_KEY;
    /**
     * Default 5, read from SESSION_CACHE_KEY. During an override it is replaced by a holder set to
     * Integer.MAX_VALUE.
     */
    public static volatile ConfigurationChangeEvent callStackCache;
    private static final String SESSION_CACHE_KEY;
    /**
     * Default 50, read from ERROR_CACHE_KEY. No override step touches it, so pushed values land
     * here directly even while limits are overridden.
     */
    public static volatile ConfigurationChangeEvent hotspotCache;
    private static final String ERROR_CACHE_KEY;
    /**
     * Default 5. It also feeds the default pool bound that start computes, as the sum
     * (maxRetainedSnapshots + minChildCount) * 1.2.
     */
    public static volatile int minChildCount;
    private static final String STACK_DEPTH_LIMIT_KEY;
    /**
     * Default 20; it becomes Integer.MAX_VALUE during an override.
     */
    public static volatile int maxPendingCount;
    private static final String SEGMENT_LIMIT_KEY;
    /**
     * Default 100; it becomes Integer.MAX_VALUE during an override.
     */
    public static volatile int maxRetainedCount;
    private static final String MAX_PAGE_SIZE_KEY;
    /**
     * Not volatile, unlike most of its neighbours. Default 50 ms. All three getMinDuration...
     * methods return this one value, so changing it moves all three thresholds together.
     */
    public static int minDurationMs;
    public static final String MIN_DURATION_MS_KEY;
    /**
     * Default 500. configure copies it into SnapshotConfig.slowCallThreshold, which is what
     * getThreshold returns.
     */
    public static volatile int slowCallThreshold;
    static final String SLOW_CALL_THRESHOLD_KEY;
    /**
     * Default 100. handleExitCall and addExitCall compare a request's exit-call count against it:
     * a count of 100 is refused and a count of 99 is let through.
     */
    public static volatile int maxArgLength;
    static final String MAX_ARG_LENGTH_KEY;
    /**
     * Default 100; it is set from configuration and pushes only.
     */
    public static volatile int maxReturnLength;
    private static final String MAX_RETURN_LENGTH_KEY;
    public static final String POLICY_DEPTH_KEY;
    public static final String POLICY_EXIT_KEY;
    /**
     * Default 1000, and mirrored into SnapshotConfig.maxSnapshots only inside configure.
     */
    public static volatile int maxSnapshots;
    private static final String MAX_SNAPSHOTS_KEY;
    /**
     * Set only by the static initializer in this class, to 1000.
     */
    public static volatile int maxPendingSnapshots;
    private static final String MAX_PENDING_SNAPSHOTS_KEY;
    /**
     * Default 2. start passes it to AgentBoundsConfiguration.configureSnapshotPool once, so a
     * value pushed after start changes the field but not that pool.
     */
    public static volatile int snapshotBatchSize;
    private static final String SNAPSHOT_BATCH_SIZE_KEY;
    /**
     * Default 1. It is handed once to configureFlushPool in start, on the same terms as
     * snapshotBatchSize.
     */
    public static volatile int flushIntervalSec;
    private static final String FLUSH_INTERVAL_SEC_KEY;
    /**
     * Default 20.
     */
    public static volatile int retentionCount;
    private static final String RETENTION_COUNT_KEY;
    /**
     * Default false. A pushed value is parsed with Boolean.parseBoolean, so anything other than a
     * case-insensitive "true" turns it off.
     */
    public static volatile boolean captureEnabled;
    private static final String CAPTURE_ENABLED_KEY;
    public static volatile boolean detailCaptureEnabled;
    private static final String DETAIL_CAPTURE_ENABLED_KEY;
    /**
     * Default 10000; getBufferSize exposes it.
     */
    public static volatile int maxHotspotEvents;
    private static final String MAX_HOTSPOT_EVENTS_KEY;
    public static final String POLICY_MODE_KEY;
    public static final String POLICY_PRIORITY_KEY;
    public static final String POLICY_QUEUE_KEY;
    public static final String POLICY_DETAIL_KEY;
    public static final String POLICY_SIZE_KEY;
    /**
     * Default false. Pushed values go through Boolean.parseBoolean, so an unreadable value means
     * false.
     */
    public static volatile boolean strictMode;
    public static final String STRICT_MODE_KEY;
    /**
     * Default 0.
     */
    public static volatile int sampleCount;
    public static final String SAMPLE_COUNT_KEY;
    /**
     * Default 10.
     */
    public static volatile int minSamples;
    public static final String MIN_SAMPLES_KEY;
    /**
     * Default false; pushed values are parsed with Boolean.parseBoolean.
     */
    public static volatile boolean compressionEnabled;
    public static final String COMPRESSION_ENABLED_KEY;
    /**
     * Default 200.
     */
    public static volatile int batchTimeoutMs;
    public static final String BATCH_TIMEOUT_MS_KEY;
    /**
     * Default 5000.
     */
    public static volatile int maxBatchBytes;
    public static final String MAX_BATCH_BYTES_KEY;
    /**
     * Default 1800000.
     */
    public static volatile int retryIntervalMs;
    public static final String RETRY_INTERVAL_MS_KEY;
    /**
     * Default 2.
     */
    public static volatile int retryCount;
    public static final String RETRY_COUNT_KEY;
    /**
     * Default false. A pushed value that StringUtils cannot parse keeps the current setting.
     */
    public static volatile boolean samplingEnabled;
    public static final String SAMPLING_ENABLED_KEY;
    /**
     * Not volatile; default 50.
     */
    public static int samplingRate;
    public static final String SAMPLING_RATE_KEY;
    /**
     * Not volatile; default 999.
     */
    public static int maxSamplingDepth;
    public static final String MAX_SAMPLING_DEPTH_KEY;
    /**
     * Not volatile. Default false; isVerboseEnabled exposes it.
     */
    public static boolean traceEnabled;
    public static final String TRACE_ENABLED_KEY;
    /**
     * Its value serves both as the system property that seeds debugMode during class
     * initialization and as the configuration key for debugMode.
     */
    public static final String DEBUG_ENABLED_KEY;
    /**
     * Seeded from a system property, with false as the default. configure passes it on to
     * HotspotSettings.setDebugEnabled, but a pushed change only updates this field.
     */
    public static volatile boolean debugMode;
    /**
     * The value under this key is not kept in a field; it goes straight to applySnapshotFlag,
     * which toggles the CallStackRecorderFactory.
     */
    public static final String DEBUG_SETTING_KEY;
    /**
     * The only cache holder that is final. Its default is 0 and it is never replaced, so
     * references to it stay current through overrides.
     */
    public static final ConfigurationChangeEvent batchQueue;
    public static final String BATCH_QUEUE_SIZE_KEY;
    /**
     * Default 200; it becomes Integer.MAX_VALUE during an override.
     */
    public static volatile int maxQueueDepth;
    private static final String QUEUE_DEPTH_KEY;
    /**
     * Default 100; it becomes Integer.MAX_VALUE during an override and is part of start's default
     * pool bound.
     */
    public static volatile int maxRetainedSnapshots;
    private static final String RETAINED_SNAPSHOTS_KEY;
    /**
     * Default 100; it becomes Integer.MAX_VALUE during an override.
     */
    public static volatile int maxLocalCalls;
    private static final String LOCAL_CALLS_KEY;
    /**
     * Default 6000; it becomes Integer.MAX_VALUE during an override.
     */
    public static volatile int timeoutMs;
    public static final String TIMEOUT_MS_KEY;
    /**
     * Default false. applyUnlimitedLimits forces it to true, and a push during the override goes
     * to PendingLimits.
     */
    public static volatile boolean flushOnStop;
    public static final String FLUSH_ON_STOP_KEY;
    /**
     * Default false. Only configure sets it: servicePropertyChanged has no boolean branch for its
     * key, so a pushed value reaches the numeric parse instead.
     */
    public static volatile boolean nestedCallsEnabled;
    public static final String NESTED_CALLS_KEY;
    /**
     * Default false.
     */
    public static volatile boolean deepCaptureEnabled;
    public static final String DEEP_CAPTURE_KEY;
    /**
     * Default Integer.MAX_VALUE. A pushed value is read with StringUtils.parseInt, with the
     * current limit as the fallback.
     */
    public static volatile int snapshotLimit;
    public static final String SNAPSHOT_LIMIT_KEY;
    public static volatile boolean batchEnabled;
    public static final String BATCH_ENABLED_KEY;
    public static volatile boolean compressOutput;
    public static final String COMPRESS_OUTPUT_KEY;
    public static volatile boolean samplingOn;
    public static final String SAMPLING_ON_KEY;
    /**
     * Default 0.
     */
    public static volatile int samplingRateOverride;
    public static final String SAMPLING_RATE_OVERRIDE_KEY;
    /**
     * Default 5.
     */
    public static volatile int exitCallLimit;
    /** Whether snapshots capture exit calls: they do unless the config says no. */
    public static volatile boolean exitCallEnabled = true;
    /**
     * Every *_KEY constant below is built by the static initializer, as described for
     * CALL_STACK_CACHE_SIZE_KEY.
     */
    public static final String EXIT_CALL_LIMIT_KEY;
    /**
     * Default 5.
     */
    public static volatile int hotspotLimit;
    public static final String HOTSPOT_LIMIT_KEY;
    /**
     * Default 5.
     */
    public static volatile int maxEventCount;
    public static final String MAX_EVENT_COUNT_KEY;
    /**
     * Default true.
     */
    public static volatile boolean snapshotAllowed;
    public static final String SNAPSHOT_ALLOWED_KEY;
    /**
     * The observable that configure and servicePropertyChanged notify with no argument; callers
     * subscribe through addConfigObserver or addListener.
     */
    private static final Observable configObservable;
    /**
     * Private, read through isHotspotEnabled. A pushed change acts only when it differs from the
     * current value, and then it flips HotspotController.
     */
    private static volatile boolean hotspotEnabled;
    public static final String HOTSPOT_ENABLED_KEY;
    public static final String SNAPSHOT_ENABLED_KEY;
    /**
     * Seeded from a system property named by SNAPSHOT_ENABLED_KEY, with a default of true, and
     * then overwritten by configure. Pushes forward it to the engine.
     */
    private static volatile boolean callStackEnabled;
    /**
     * Default 500, read from SLOW_THRESHOLD_MS_KEY. Pushes parse it with parseInt, which, unlike
     * configure's getNonNegativeInt, puts no floor at zero.
     */
    private static volatile int callStackDepth;
    public static final String SLOW_THRESHOLD_MS_KEY;
    /**
     * Default 100. configure reads it before detailBufferSize so that it can serve as that
     * setting's default.
     */
    private static volatile int maxCallsPerTransaction;
    public static final String MAX_EXIT_CALLS_KEY;
    /**
     * Default true.
     */
    private static volatile boolean asyncEnabled;
    public static final String ASYNC_ENABLED_KEY;
    /**
     * Set only by pushes, with a default of true. Every pushed value is also handed to
     * CallStackSampler3.setSamplingEnabled.
     */
    private static volatile boolean nestedDetailEnabled;
    public static final String CALL_STACK_TRACKING_KEY;
    /**
     * Default false. When it is true, allServicesStarted creates no SnapshotInfoProvider, and
     * getSnapshotStats returns null.
     */
    private static volatile boolean rejectionEnabled;
    public static final String PROVIDER_DISABLED_KEY;
    /**
     * Default false. It is handed to the SnapshotInfoProvider when that provider is created, and
     * again on each push once it exists.
     */
    private static volatile boolean detailMode;
    public static final String DETAIL_MODE_KEY;
    /**
     * start reads this key straight from the raw configProperties map, and pushes forward it to
     * the engine's setRecordingEnabled.
     */
    private static final String HOTSPOT_PROPERTY_KEY;
    /**
     * Set by setServiceContext. start reads the kernel, scheduler, agent info and services from
     * it.
     */
    private AgentContext serviceContext;
    /**
     * Static but rebuilt on every start. lookupCallType and the register/is...Registered methods
     * dereference it, so they need start to have run first.
     */
    private static CallTypeRegistry callStackRegistry;
    /**
     * Null until start. isDiagSessionActive and getSessionManager check for null; the other
     * delegating methods do not.
     */
    private SnapshotManager3 snapshotEngine;
    /**
     * The map from the last configure. start reads it for HOTSPOT_PROPERTY_KEY and passes it to
     * the engine and to InterceptorInstaller, so configure must precede start.
     */
    private Map<String, String> configProperties;
    /**
     * Created in setServiceContext. configure, start, allServicesStarted, hotDisable and hotEnable
     * all use it.
     */
    private HotspotManager hotspotManager;
    /**
     * Static and assigned in allServicesStarted. It stays null when rejectionEnabled is set, which
     * servicePropertyChanged allows for before it forwards detailMode.
     */
    private static SnapshotInfoProvider snapshotInfoProvider;
    /**
     * The set handed to the config manager along with this listener in setServiceContext. It is
     * filled once, in the static initializer.
     */
    private static final Set<String> propertyKeys;
    /**
     * Non-null only between applyUnlimitedLimits and restoreLimits. While it exists, pushed limit
     * values are written into it instead of into the statics, and restoreLimits applies them.
     */
    private volatile PendingLimits transientStats;
    /**
     * Default 500 at class initialization. configure replaces it, using maxCallsPerTransaction as
     * the default when its key, messages[7], is absent.
     */
    public static volatile int detailBufferSize;
    /** Call-stack tracking limits of one cycle: tracked transactions, outermost calls, methods and thread stacks. */
    public static volatile int maxStackCount = 100;
    public static volatile int maxConcurrentCalls = 20;
    public static volatile int maxConcurrentMethods = 20;
    public static volatile int extraConcurrentMethods = 5;
    public static volatile int maxThreadStacks = 20;
    /** Stack depth and stack count that a full tracker records within one cycle. */
    public static volatile int maxDepth = 1000;
    public static volatile int maxSize = 1000;
    /** Samples after which a sampler doubles its interval. */
    public static volatile int samplingAdjustThreshold = 20;
    /** Memory limits of the request segments and process snapshots waiting to be sent (KB). */
    public static volatile int requestSegmentLimitKb = 5120;
    public static volatile int processSnapshotLimitKb = 5120;
    /** Whether the top exit-call statistics normalize every SQL statement, not only the flagged ones. */
    public static volatile boolean normalizeAllSql;
    /** Whether information points add their data to the snapshot of their transaction. */
    public static volatile boolean infoPointSnapshotsEnabled = true;
    /** Exit calls below both thresholds (time in ms, count) are summarized rather than kept one by one. */
    public static volatile int exitCallTimeThreshold = 10;
    public static volatile int exitCallCountThreshold = 10;
    /** Elements past which a call graph stops growing. */
    public static volatile int maxCallGraphElements = 5000;
    /**
     * Thirty strings decoded at class initialization and addressed by index. Index 2 is the
     * service name, indexes 7, 16 and 23 serve as property keys, and index 21 is the name start
     * looks up through PropertyUtil.
     */
    private static final String[] messages;
    
    /**
     * Does no work; setServiceContext, configure and start supply everything the instance uses.
     */
    public SnapshotManager2() {
        super();
    }
    
    /**
     * The same string serves as the listener name in setServiceContext, so the config manager
     * knows this service and this listener by one name.
     */
    public String getName() {
        return SnapshotManager2.messages[2];
    }
    
    /**
     * First lifecycle step. It stores the context, subscribes to pushed changes of propertyKeys
     * and creates the HotspotManager that configure later updates.
     */
    public void setServiceContext(final AgentContext serviceContext) {
        SnapshotManager2.this.serviceContext = serviceContext;
        // Registration happens before configure runs, so a pushed change can reach
        // servicePropertyChanged before configProperties or the engine exist.
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(SnapshotManager2.messages[2], SnapshotManager2.propertyKeys, SnapshotManager2.this);
        final BciEngineService bciEngineService = serviceContext.getService(BciEngineService.class);
        // The HotspotManager must exist before configure, which calls updateConfig on it.
        hotspotManager = new HotspotManager(bciEngineService, serviceContext);
    }
    
    /**
     * Loads every setting from agentConfigData into the statics. It then refreshes the hotspot
     * state and notifies config observers, and it may run again whenever new agent configuration
     * arrives.
     */
    public void configure(final AgentConfigData agentConfigData) throws AppAgentException {
        // The flag is taken once, on entry. Only at the end does it decide whether controlCounter
        // is bumped.
        final boolean flag = AgentCounters.controlFlag != 0;
        configProperties = agentConfigData.getProperties();
        // The map is stored in the instance before the reader wraps it, so start later sees this
        // same configuration.
        final ConfigPropertyReader propertyReader = new ConfigPropertyReader(SnapshotManager2.this.configProperties);
        final Log4jAdapter log4jAdapter = new Log4jAdapter(SnapshotManager2.LOG);
        // Each read passes the field's current value as the default, so a key absent from the map
        // keeps the static initializer's value, or whatever the previous configure set.
        SnapshotManager2.maxCallsPerSnapshot = propertyReader.getNonNegativeInt(SnapshotManager2.CALL_STACK_CACHE_SIZE_KEY, SnapshotManager2.maxCallsPerSnapshot, log4jAdapter);
        // The holders are updated with setValue instead of being replaced, so code that holds a
        // reference to them sees the new value.
        SnapshotManager2.sessionCache.setValue(propertyReader.getNonNegativeInt(SnapshotManager2.PAGE_CACHE_KEY, SnapshotManager2.sessionCache.getValue(), log4jAdapter));
        SnapshotManager2.exitCallCache.setValue(propertyReader.getNonNegativeInt(SnapshotManager2.EXIT_CALL_CACHE_KEY, SnapshotManager2.exitCallCache.getValue(), log4jAdapter));
        SnapshotManager2.callStackCache.setValue(propertyReader.getNonNegativeInt(SnapshotManager2.SESSION_CACHE_KEY, SnapshotManager2.callStackCache.getValue(), log4jAdapter));
        SnapshotManager2.hotspotCache.setValue(propertyReader.getNonNegativeInt(SnapshotManager2.ERROR_CACHE_KEY, SnapshotManager2.hotspotCache.getValue(), log4jAdapter));
        SnapshotManager2.minChildCount = propertyReader.getNonNegativeInt(SnapshotManager2.STACK_DEPTH_LIMIT_KEY, SnapshotManager2.minChildCount, log4jAdapter);
        SnapshotManager2.maxRetainedSnapshots = propertyReader.getNonNegativeInt(SnapshotManager2.RETAINED_SNAPSHOTS_KEY, SnapshotManager2.maxRetainedSnapshots, log4jAdapter);
        SnapshotManager2.maxQueueDepth = propertyReader.getNonNegativeInt(SnapshotManager2.QUEUE_DEPTH_KEY, SnapshotManager2.maxQueueDepth, log4jAdapter);
        SnapshotManager2.maxPendingCount = propertyReader.getNonNegativeInt(SnapshotManager2.SEGMENT_LIMIT_KEY, SnapshotManager2.maxPendingCount, log4jAdapter);
        SnapshotManager2.maxRetainedCount = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_PAGE_SIZE_KEY, SnapshotManager2.maxRetainedCount, log4jAdapter);
        SnapshotManager2.minDurationMs = propertyReader.getNonNegativeInt(SnapshotManager2.MIN_DURATION_MS_KEY, SnapshotManager2.minDurationMs, log4jAdapter);
        SnapshotManager2.maxLocalCalls = propertyReader.getNonNegativeInt(SnapshotManager2.LOCAL_CALLS_KEY, SnapshotManager2.maxLocalCalls, log4jAdapter);
        SnapshotManager2.timeoutMs = propertyReader.getNonNegativeInt(SnapshotManager2.TIMEOUT_MS_KEY, SnapshotManager2.timeoutMs, log4jAdapter);
        SnapshotManager2.slowCallThreshold = propertyReader.getNonNegativeInt(SnapshotManager2.SLOW_CALL_THRESHOLD_KEY, SnapshotManager2.slowCallThreshold, log4jAdapter);
        SnapshotManager2.maxArgLength = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_ARG_LENGTH_KEY, SnapshotManager2.maxArgLength, log4jAdapter);
        SnapshotManager2.maxReturnLength = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_RETURN_LENGTH_KEY, SnapshotManager2.maxReturnLength, log4jAdapter);
        // These policy values live in SnapshotConfig, not here, but they share the same
        // read-with-current-default pattern.
        SnapshotConfig.policyDepth = propertyReader.getNonNegativeInt(SnapshotManager2.POLICY_DEPTH_KEY, SnapshotConfig.policyDepth, log4jAdapter);
        SnapshotConfig.policyExit = propertyReader.getNonNegativeInt(SnapshotManager2.POLICY_EXIT_KEY, SnapshotConfig.policyExit, log4jAdapter);
        SnapshotConfig.policyMode = propertyReader.getNonNegativeInt(SnapshotManager2.POLICY_MODE_KEY, SnapshotConfig.policyMode, log4jAdapter);
        SnapshotConfig.policyPriority = propertyReader.getNonNegativeInt(SnapshotManager2.POLICY_PRIORITY_KEY, SnapshotConfig.policyPriority, log4jAdapter);
        SnapshotConfig.policyQueue = propertyReader.getNonNegativeInt(SnapshotManager2.POLICY_QUEUE_KEY, SnapshotConfig.policyQueue, log4jAdapter);
        SnapshotConfig.policyDetail = propertyReader.get(SnapshotManager2.POLICY_DETAIL_KEY, SnapshotConfig.policyDetail, log4jAdapter);
        // The interval always starts from 120 here rather than from the current value, and
        // configure does not clamp it. Pushes clamp it to at least 120: a push of 60 gives 120
        // seconds, or 120000 ms.
        SnapshotConfig.intervalSeconds = propertyReader.get(SnapshotManager2.messages[16], 120, log4jAdapter);
        // The millisecond copy is derived right away, so the two fields stay in step; for example
        // 300 seconds gives 300000.
        SnapshotConfig.intervalMillis = 1000 * SnapshotConfig.intervalSeconds;
        SnapshotManager2.strictMode = propertyReader.get(SnapshotManager2.STRICT_MODE_KEY, SnapshotManager2.strictMode, log4jAdapter);
        SnapshotManager2.maxSnapshots = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_SNAPSHOTS_KEY, SnapshotManager2.maxSnapshots, log4jAdapter);
        SnapshotManager2.snapshotBatchSize = propertyReader.getNonNegativeInt(SnapshotManager2.SNAPSHOT_BATCH_SIZE_KEY, SnapshotManager2.snapshotBatchSize, log4jAdapter);
        SnapshotManager2.flushIntervalSec = propertyReader.getNonNegativeInt(SnapshotManager2.FLUSH_INTERVAL_SEC_KEY, SnapshotManager2.flushIntervalSec, log4jAdapter);
        SnapshotManager2.retentionCount = propertyReader.getNonNegativeInt(SnapshotManager2.RETENTION_COUNT_KEY, SnapshotManager2.retentionCount, log4jAdapter);
        SnapshotManager2.captureEnabled = propertyReader.get(SnapshotManager2.CAPTURE_ENABLED_KEY, SnapshotManager2.captureEnabled, log4jAdapter);
        SnapshotManager2.flushOnStop = propertyReader.get(SnapshotManager2.FLUSH_ON_STOP_KEY, SnapshotManager2.flushOnStop, log4jAdapter);
        SnapshotManager2.detailCaptureEnabled = propertyReader.get(SnapshotManager2.DETAIL_CAPTURE_ENABLED_KEY, SnapshotManager2.detailCaptureEnabled, log4jAdapter);
        SnapshotManager2.maxHotspotEvents = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_HOTSPOT_EVENTS_KEY, SnapshotManager2.maxHotspotEvents, log4jAdapter);
        SnapshotManager2.sampleCount = propertyReader.getNonNegativeInt(SnapshotManager2.SAMPLE_COUNT_KEY, SnapshotManager2.sampleCount, log4jAdapter);
        SnapshotManager2.minSamples = propertyReader.getNonNegativeInt(SnapshotManager2.MIN_SAMPLES_KEY, SnapshotManager2.minSamples, log4jAdapter);
        SnapshotManager2.compressionEnabled = propertyReader.get(SnapshotManager2.COMPRESSION_ENABLED_KEY, SnapshotManager2.compressionEnabled, log4jAdapter);
        SnapshotManager2.batchTimeoutMs = propertyReader.getNonNegativeInt(SnapshotManager2.BATCH_TIMEOUT_MS_KEY, SnapshotManager2.batchTimeoutMs, log4jAdapter);
        SnapshotManager2.maxBatchBytes = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_BATCH_BYTES_KEY, SnapshotManager2.maxBatchBytes, log4jAdapter);
        SnapshotManager2.retryIntervalMs = propertyReader.getNonNegativeInt(SnapshotManager2.RETRY_INTERVAL_MS_KEY, SnapshotManager2.retryIntervalMs, log4jAdapter);
        SnapshotManager2.retryCount = propertyReader.getNonNegativeInt(SnapshotManager2.RETRY_COUNT_KEY, SnapshotManager2.retryCount, log4jAdapter);
        SnapshotManager2.samplingEnabled = propertyReader.get(SnapshotManager2.SAMPLING_ENABLED_KEY, SnapshotManager2.samplingEnabled, log4jAdapter);
        SnapshotManager2.samplingRate = propertyReader.getNonNegativeInt(SnapshotManager2.SAMPLING_RATE_KEY, SnapshotManager2.samplingRate, log4jAdapter);
        SnapshotManager2.maxSamplingDepth = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_SAMPLING_DEPTH_KEY, SnapshotManager2.maxSamplingDepth, log4jAdapter);
        SnapshotManager2.traceEnabled = propertyReader.get(SnapshotManager2.TRACE_ENABLED_KEY, SnapshotManager2.traceEnabled, log4jAdapter);
        SnapshotManager2.debugMode = propertyReader.get(SnapshotManager2.DEBUG_ENABLED_KEY, SnapshotManager2.debugMode, log4jAdapter);
        SnapshotManager2.nestedCallsEnabled = propertyReader.get(SnapshotManager2.NESTED_CALLS_KEY, SnapshotManager2.nestedCallsEnabled, log4jAdapter);
        SnapshotManager2.deepCaptureEnabled = propertyReader.get(SnapshotManager2.DEEP_CAPTURE_KEY, SnapshotManager2.deepCaptureEnabled, log4jAdapter);
        SnapshotManager2.snapshotLimit = propertyReader.getNonNegativeInt(SnapshotManager2.SNAPSHOT_LIMIT_KEY, SnapshotManager2.snapshotLimit, log4jAdapter);
        SnapshotManager2.compressOutput = propertyReader.get(SnapshotManager2.COMPRESS_OUTPUT_KEY, SnapshotManager2.compressOutput, log4jAdapter);
        SnapshotManager2.snapshotAllowed = propertyReader.get(SnapshotManager2.SNAPSHOT_ALLOWED_KEY, SnapshotManager2.snapshotAllowed, log4jAdapter);
        SnapshotManager2.batchEnabled = propertyReader.get(SnapshotManager2.BATCH_ENABLED_KEY, SnapshotManager2.batchEnabled, log4jAdapter);
        SnapshotManager2.samplingOn = propertyReader.get(SnapshotManager2.SAMPLING_ON_KEY, SnapshotManager2.samplingOn, log4jAdapter);
        SnapshotManager2.samplingRateOverride = propertyReader.getNonNegativeInt(SnapshotManager2.SAMPLING_RATE_OVERRIDE_KEY, SnapshotManager2.samplingRateOverride, log4jAdapter);
        SnapshotManager2.exitCallLimit = propertyReader.getNonNegativeInt(SnapshotManager2.EXIT_CALL_LIMIT_KEY, SnapshotManager2.exitCallLimit, log4jAdapter);
        SnapshotManager2.hotspotLimit = propertyReader.getNonNegativeInt(SnapshotManager2.HOTSPOT_LIMIT_KEY, SnapshotManager2.hotspotLimit, log4jAdapter);
        SnapshotManager2.maxEventCount = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_EVENT_COUNT_KEY, SnapshotManager2.maxEventCount, log4jAdapter);
        // A null default means that an absent key hands applySnapshotFlag no value, and the
        // recorder state is left alone.
        applySnapshotFlag(propertyReader.get(SnapshotManager2.DEBUG_SETTING_KEY, null, log4jAdapter));
        SnapshotManager2.batchQueue.setValue(propertyReader.getNonNegativeInt(SnapshotManager2.BATCH_QUEUE_SIZE_KEY, SnapshotManager2.batchQueue.getValue(), log4jAdapter));
        // Read before detailBufferSize on purpose: that later read uses this value as its default.
        SnapshotManager2.maxCallsPerTransaction = propertyReader.getNonNegativeInt(SnapshotManager2.MAX_EXIT_CALLS_KEY, SnapshotManager2.maxCallsPerTransaction, log4jAdapter);
        SnapshotManager2.asyncEnabled = propertyReader.get(SnapshotManager2.ASYNC_ENABLED_KEY, SnapshotManager2.asyncEnabled, log4jAdapter);
        SnapshotManager2.hotspotEnabled = propertyReader.get(SnapshotManager2.HOTSPOT_ENABLED_KEY, SnapshotManager2.hotspotEnabled, log4jAdapter);
        // Only configure forwards debugMode to HotspotSettings; a pushed debug change does not
        // reach it.
        HotspotSettings.setDebugEnabled(SnapshotManager2.debugMode);
        // SnapshotConfig copies are refreshed only here. Pushes to either key change the statics
        // but not these copies.
        SnapshotConfig.maxSnapshots = SnapshotManager2.maxSnapshots;
        SnapshotConfig.slowCallThreshold = SnapshotManager2.slowCallThreshold;
        // The log picks messages[12] or messages[11] depending on the flag; the same pair is used
        // for the later on/off logs.
        SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[22], SnapshotManager2.hotspotEnabled ? SnapshotManager2.messages[12] : SnapshotManager2.messages[11]));
        SnapshotManager2.callStackEnabled = propertyReader.get(SnapshotManager2.SNAPSHOT_ENABLED_KEY, SnapshotManager2.callStackEnabled, log4jAdapter);
        SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[6], SnapshotManager2.callStackEnabled ? SnapshotManager2.messages[12] : SnapshotManager2.messages[11]));
        // callStackDepth comes from SLOW_THRESHOLD_MS_KEY, and its value is logged through
        // messages[15].
        SnapshotManager2.callStackDepth = propertyReader.getNonNegativeInt(SnapshotManager2.SLOW_THRESHOLD_MS_KEY, SnapshotManager2.callStackDepth, log4jAdapter);
        SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[15], SnapshotManager2.callStackDepth));
        // Must be read before allServicesStarted, which uses it to decide whether to build the
        // SnapshotInfoProvider.
        SnapshotManager2.rejectionEnabled = propertyReader.get(SnapshotManager2.PROVIDER_DISABLED_KEY, SnapshotManager2.rejectionEnabled, log4jAdapter);
        SnapshotManager2.detailMode = propertyReader.get(SnapshotManager2.DETAIL_MODE_KEY, SnapshotManager2.detailMode, log4jAdapter);
        SnapshotConfig.policyOverride = propertyReader.get(SnapshotManager2.messages[23], SnapshotConfig.policyOverride, log4jAdapter);
        // The fallback is maxCallsPerTransaction rather than the current detailBufferSize. With
        // the key absent and a transaction limit of 100, detailBufferSize becomes 100, not 500.
        SnapshotManager2.detailBufferSize = propertyReader.getNonNegativeInt(SnapshotManager2.messages[7], SnapshotManager2.maxCallsPerTransaction, log4jAdapter);
        // configure only ever enables the controller. Disabling happens on a pushed change of
        // HOTSPOT_ENABLED_KEY.
        if (SnapshotManager2.hotspotEnabled) {
            HotspotController.getInstance().enable();
        }
        // Runs after hotspotEnabled and debugMode are set, so HotspotSettings reads the values
        // that were just loaded.
        HotspotSettings.refresh();
        // The manager gets the whole AgentConfigData, not just the parsed fields.
        hotspotManager.updateConfig(agentConfigData);
        // Observers are notified once, after all fields are set, so they never see a half-loaded
        // configuration from this method.
        SnapshotManager2.configObservable.notifyObservers();
        // When controlFlag was nonzero on entry, AgentCounters.controlCounter is incremented by
        // one.
        if (flag) {
            int counter = AgentCounters.controlCounter;
            counter++;
            AgentCounters.controlCounter = counter;
        }
    }

    /**
     * Turns the CallStackRecorderFactory on or off from a textual flag. It is used both by
     * configure and by pushes of DEBUG_SETTING_KEY.
     */
    private void applySnapshotFlag(final String s) {
        // An empty value changes nothing and logs nothing.
        if (StringUtils.isNotEmpty(s)) {
            // A value that does not parse as a boolean is treated as false here, so it turns the
            // recorder off.
            final boolean enabled = StringUtils.parseBoolean(s, false);
            // The recorder is touched only when its state differs from the requested one.
            if (CallStackRecorderFactory.getInstance().isEnabled() != enabled) {
                SnapshotManager2.LOG.info(SnapshotManager2.messages[26] + enabled);
                CallStackRecorderFactory.getInstance().setEnabled(enabled);
                // When controlFlag is zero, a real change logs only messages[26]. An unchanged
                // state instead logs the messages[24]/[25] line below.
                if (AgentCounters.controlFlag == 0) {
                    return;
                }
            }
            SnapshotManager2.LOG.info(SnapshotManager2.messages[24] + enabled + SnapshotManager2.messages[25]);
        }
    }
    
    /**
     * Second-to-last lifecycle step. It sizes the bounded pools, builds the snapshot engine and
     * call-type registry, installs interceptors, syncs with any active limit override and
     * subscribes to future overrides.
     */
    public void start() throws ServiceStartException {
        final boolean flag = AgentCounters.controlFlag != 0;
        final String poolSizeProperty = PropertyUtil.getProperty(SnapshotManager2.messages[21]);
        // The default bound is truncated to an int. With the defaults, (100 + 5) * 1.2 = 126. A
        // value under the messages[21] property replaces it when StringUtils.parseInt can read it.
        final int maxPoolSize = StringUtils.parseInt(poolSizeProperty, (int)((SnapshotManager2.maxRetainedSnapshots + SnapshotManager2.minChildCount) * 1.2));
        if (SnapshotManager2.LOG.isDebugEnabled()) {
            // The debug message tells apart whether the property was present, not whether it
            // parsed; an unreadable value still logs the "set" variant with the default number.
            final String message = poolSizeProperty != null ? SnapshotManager2.messages[17] + maxPoolSize : SnapshotManager2.messages[20] + maxPoolSize;
            SnapshotManager2.LOG.debug(message);
        }
        final OperationCall kernel = serviceContext.getKernel();
        final Scheduler scheduler = serviceContext.getScheduler();
        // Two separate actions with distinct names, one per pool. Both get this service, the
        // scheduler and the config manager, which they need when a bound is exceeded.
        final BoundExceededAction snapshotPoolAction = new BoundExceededAction(SnapshotManager2.messages[19], serviceContext.getAgentInfo(), scheduler, kernel.getConfigManager(), this);
        final BoundExceededAction flushPoolAction = new BoundExceededAction(SnapshotManager2.messages[18], serviceContext.getAgentInfo(), scheduler, kernel.getConfigManager(), this);
        // Both pools share maxPoolSize and the CALL_ACTION_IF_BOUND_EXCEEDED policy. Passing
        // values read once here means later pushes to snapshotBatchSize or flushIntervalSec leave
        // the pools unchanged.
        AgentBoundsConfiguration.configureSnapshotPool(SnapshotManager2.snapshotBatchSize, maxPoolSize, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, snapshotPoolAction, new Log4jAdapter(SnapshotManager2.LOG));
        AgentBoundsConfiguration.configureFlushPool(SnapshotManager2.flushIntervalSec, maxPoolSize, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, flushPoolAction, new Log4jAdapter(SnapshotManager2.LOG));
        // Read from the raw map rather than a static, so this key takes effect at start only
        // through the engine constructor. Later pushes reach it through setRecordingEnabled.
        final boolean hotspotPropertyEnabled = StringUtils.parseBoolean(configProperties.get(SnapshotManager2.HOTSPOT_PROPERTY_KEY), false);
        // The engine receives callStackEnabled as it stands after configure. Later changes reach
        // it through setAlternateConfigEnabled in servicePropertyChanged.
        snapshotEngine = new SnapshotManager3(kernel.getConfigManager().getIConfigChannel(), kernel.getLifeCycleManager().getCommonServices(), configProperties, hotspotManager,
                kernel.getLogsDir(), kernel.getInstrumentation(), scheduler, kernel.getConfigManager(), hotspotPropertyEnabled, SnapshotManager2.callStackEnabled);
        final BciEngineService bciEngineService = serviceContext.getService(BciEngineService.class);
        final InstrumentationSite instrumentationSite = bciEngineService.getInstrumentationSite();
        // Replaces any registry from an earlier start, dropping call types registered on the
        // previous one.
        SnapshotManager2.callStackRegistry = new CallTypeRegistry(instrumentationSite, serviceContext.getInstrumentation());
        new InterceptorInstaller().install(bciEngineService, configProperties);
        // If an override is already active, the limits are raised now, before subscribing, so this
        // service does not miss the current state.
        final boolean limitsOverridden = TransactionMonitorAgentService.getInstance().isLimitsOverridden();
        if (limitsOverridden) {
            // Passing a Boolean routes the call into update's override branch; update ignores
            // arguments of any other type.
            update(null, limitsOverridden);
        }
        // From here on the transaction monitor reports override changes through update.
        TransactionMonitorAgentService.getInstance().addLimitsObserver(this);
        // The hotspot manager gets the engine only after it has been built; allServicesStarted
        // starts the manager later.
        hotspotManager.initialize(snapshotEngine);
        // When controlCounter is nonzero, controlFlag is inverted relative to its value on entry:
        // nonzero becomes 0 and zero becomes 1.
        if (AgentCounters.controlCounter != 0) {
            AgentCounters.controlFlag = flag ? 0 : 1;
        }
    }
    
    /**
     * Last lifecycle step. It starts the hotspot manager and, unless rejectionEnabled is set,
     * publishes a SnapshotInfoProvider through getSnapshotStats.
     */
    public void allServicesStarted() {
        hotspotManager.start();
        if (!SnapshotManager2.rejectionEnabled) {
            SnapshotManager2.snapshotInfoProvider = new SnapshotInfoProvider(this, SnapshotManager2.LOG);
            // The provider takes detailMode as it stands now; later pushes update it through
            // setDetailMode.
            SnapshotManager2.snapshotInfoProvider.setDetailMode(SnapshotManager2.detailMode);
        }
    }
    
    /**
     * Does nothing. The engine and hotspot manager keep running; hotDisable is the method that
     * stops them.
     */
    public void stop() throws ServiceStopException {
    }
    
    /** Whether snapshots show SQL with its literal values; they do not: bind values stay apart. */
    public boolean isShowRawSQL() {
        return false;
    }

    /** JDBC calls and result-set iterations at least this slow (ms) get a call-stack sample. */
    public int getMinDurationForJDBCCallSample() {
        return SnapshotManager2.minDurationMs;
    }

    /**
     * Shares minDurationMs with the JDBC call threshold, so the two cannot be set apart.
     */
    public int getMinDurationForJDBCResultSetIterationSample() {
        return SnapshotManager2.minDurationMs;
    }

    /** Hand-offs of custom activities at least this slow (ms) get a call-stack sample. */
    public int getMinDurationForCustomActivityHandOffCallSample() {
        return SnapshotManager2.minDurationMs;
    }

    /**
     * Always false, whatever the configuration.
     */
    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
        return false;
    }

    /** Whether a diagnostic session runs on that business transaction. */
    public boolean isDiagSessionActive(long btId) {
        // False both before start, while the engine is null, and whenever the engine reports no
        // session for btId.
        return snapshotEngine != null && snapshotEngine.isDiagSessionActive(btId);
    }

    /**
     * Needs start to have run, since the engine is dereferenced without a check.
     */
    public boolean isCallStackCaptureEnabled() {
        return snapshotEngine.getCallStackSettings().isEnabled();
    }
    
    /**
     * Static lookup in the registry built by start; calling it before start dereferences a null
     * registry.
     */
    public static CallContext lookupCallType(final String s) {
        return SnapshotManager2.callStackRegistry.getCallInfo(s);
    }
    
    /**
     * Opens snapshot tracking for the transaction in the engine; endTransaction is where the
     * engine reports its decision.
     */
    public void beginTransaction(final TransactionContext4 transactionContext4) {
        snapshotEngine.beginSnapshot(transactionContext4);
    }
    
    /**
     * Returns the engine's SnapshotConfig2 decision for the transaction. This class does not read
     * it.
     */
    public SnapshotConfig2 endTransaction(final TransactionContext4 transactionContext4) {
        return snapshotEngine.resolveSnapshotDecision(transactionContext4);
    }
    
    /**
     * Process snapshots go straight to the engine, with no SnapshotRequest involved.
     */
    public void addProcessSnapshot(final ProcessSnapshotData processSnapshotData) {
        snapshotEngine.reportProcessSnapshot(processSnapshotData);
    }
    
    /**
     * Every Throwable is caught and logged along with the request GUID, so a capture failure does
     * not propagate into the caller's thread.
     */
    public void recordCallStack(final TransactionContext4 transactionContext4, final RootNodeKey rootNodeKey) {
        try {
            snapshotEngine.captureSnapshot(transactionContext4, rootNodeKey);
        }
        catch (Throwable t) {
            SnapshotManager2.LOG.error(SnapshotManager2.messages[3] + transactionContext4.getRequestGUID() + "", t);
        }
    }
    
    /**
     * Same catch-and-log rule as recordCallStack, for a call stack tied to a segment context.
     */
    public void recordSegmentCallStack(final TransactionContext4 transactionContext4, final TransactionContext3 segmentContext, final RootNodeKey rootNodeKey) {
        try {
            snapshotEngine.captureSnapshotWithContext(transactionContext4, segmentContext, rootNodeKey);
        }
        catch (Throwable t) {
            SnapshotManager2.LOG.error(SnapshotManager2.messages[3] + transactionContext4.getRequestGUID() + "", t);
        }
    }
    
    /**
     * Any failure is logged with messages[28] and swallowed; unlike the capture methods, no GUID
     * is added.
     */
    public void updateTransactionTime(final TransactionContext4 transactionContext4, final long time) {
        try {
            snapshotEngine.maybeStartErrorSnapshot(transactionContext4, time);
        }
        catch (Throwable t) {
            SnapshotManager2.LOG.error(SnapshotManager2.messages[28], t);
        }
    }
    
    /**
     * Not wrapped in a try, so exceptions from the engine reach the caller.
     */
    public void addHotspot(final TransactionContext4 transactionContext4, final HotspotTracker hotspotTracker) {
        snapshotEngine.startHotspotSnapshot(transactionContext4, hotspotTracker);
    }
    
    /**
     * Passes every argument unchanged to sendStallSnapshot, and like addHotspot has no try around
     * the call.
     */
    public void captureSnapshot(final TransactionContext4 transactionContext4, final TransactionContext3 segmentContext, final IConfigurationChannel configurationChannel, final Thread thread, final String name, final int count, final boolean flag, final long time, final int limit) {
        snapshotEngine.sendStallSnapshot(transactionContext4, segmentContext, configurationChannel, thread, name, count, flag, time, limit);
    }
    
    /**
     * Catches and logs any Throwable together with the request GUID, as the capture methods do.
     */
    public void finishTransaction(final TransactionContext4 transactionContext4) {
        try {
            snapshotEngine.finishSnapshot(transactionContext4);
        }
        catch (Throwable t) {
            SnapshotManager2.LOG.error(SnapshotManager2.messages[29] + transactionContext4.getRequestGUID() + "", t);
        }
    }
    
    public void registerCallType(final CallSite matchCondition, final CallType callType) {
        // Needs the registry from start.
        SnapshotManager2.callStackRegistry.registerCall(matchCondition, callType);
    }
    
    public void registerClassCallType(final String s, final CallType callType) {
        // Wraps the plain string in a StringMatchCondition so that it can share the CallSite-based
        // registry path.
        final StringMatchCondition matchCondition = new StringMatchCondition(s);
        SnapshotManager2.callStackRegistry.registerCall(matchCondition, callType);
    }
    
    /**
     * Needs the registry from start.
     */
    public boolean isCallTypeRegistered(final String s) {
        return SnapshotManager2.callStackRegistry.hasCallInfo(s);
    }
    
    /**
     * Records a call type for s together with s2 in the registry, which must already exist.
     */
    public void registerMethodCallType(final String s, final CallType callType, final String s2) {
        SnapshotManager2.callStackRegistry.recordCallInfo(s, callType, s2);
    }
    
    /**
     * Delegates the snapshot decision to the engine; it dereferences snapshotEngine without
     * checking for null.
     */
    public boolean shouldCollectSnapshot(final TransactionContext4 transactionContext4) {
        return snapshotEngine.shouldTakeSnapshot(transactionContext4);
    }
    
    /**
     * Without a SnapshotRequest there is nothing to store, and the time is dropped silently.
     */
    public void setTotalTime(final TransactionContext4 transactionContext4, final long totalTimeMillis) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request == null) {
            return;
        }
        request.setTotalTime(totalTimeMillis);
    }
    
    /**
     * Decides whether a single exit call may join the transaction's snapshot, marking it skipped
     * or accepted on the SnapshotRequest. Only when controlFlag is zero does a failed check end
     * the method.
     */
    public void handleExitCall(final TransactionContext4 transactionContext4, final TransactionExitPointType transactionExitPointType, final ExitCall exitCall) {
        final boolean flag = AgentCounters.controlFlag != 0;
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request == null) {
            return;
        }
        // Exit points that AgentCounters does not support are marked skipped first.
        if (!isExitPointEnabled(transactionExitPointType)) {
            request.skipExitCall();
            if (!flag) {
                return;
            }
        }
        // The limit is maxArgLength. With the default of 100, a request holding 100 exit calls
        // skips the new one, and one holding 99 accepts it.
        if (request.getExitCallCount() >= SnapshotManager2.maxArgLength) {
            request.skipExitCall();
            if (!flag) {
                return;
            }
        }
        request.acceptExitCall();
    }
    
    /**
     * A thin wrapper, so both exit-call methods share the supported-exit-point test.
     */
    private boolean isExitPointEnabled(final TransactionExitPointType transactionExitPointType) {
        return AgentCounters.isSupportedExitPoint(transactionExitPointType);
    }
    
    /**
     * Adds one exit call to the transaction's snapshot under the maxArgLength limit. It counts
     * dropped calls in the request's stats and adds per-call stats for unsupported exit points.
     */
    public void addExitCall(final TransactionContext4 transactionContext4, final SnapshotExitCall snapshotExitCall, final TransactionExitPointType transactionExitPointType, final ExitCall exitCall) {
        final boolean flag = AgentCounters.controlFlag != 0;
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request == null) {
            // Unlike handleExitCall, a missing request logs a warning that includes the context's
            // string form.
            SnapshotManager2.LOG.warn(SnapshotManager2.messages[0] + transactionContext4);
            return;
        }
        handled: {
            // Unsupported exit points and calls with nested async calls are added without touching
            // the exit-call count. With controlFlag zero the method then jumps straight to the
            // stats step.
            if (!this.isExitPointEnabled(transactionExitPointType) || snapshotExitCall.hasNestedAsyncCalls()) {
                request.addExitCall(snapshotExitCall, exitCall);
                if (!flag) {
                    break handled;
                }
            }
            // Nested async calls pass even past the limit. With maxArgLength 100 and a count of
            // 100, a plain call is dropped, while one with nested async calls is added.
            if (request.getExitCallCount() < SnapshotManager2.maxArgLength || snapshotExitCall.hasNestedAsyncCalls()) {
                if (request.addExitCall(snapshotExitCall, exitCall)) {
                    // The count grows only when the request actually took the call, so refused
                    // additions do not use up the limit.
                    request.incrementExitCallCount();
                }
                if (flag) {
                    request.getExitCallStats().setLimitReached(true);
                    request.getExitCallStats().incrementDroppedCount();
                }
            }
            else {
                // Reaching the limit sets the limit flag and counts the drop; the call itself is
                // not stored.
                request.getExitCallStats().setLimitReached(true);
                request.getExitCallStats().incrementDroppedCount();
            }
        }
        // For unsupported exit points the call is also folded into the aggregate exit-call stats,
        // whichever branch ran above.
        if (!AgentCounters.isSupportedExitPoint(transactionExitPointType)) {
            request.getExitCallStats().record(snapshotExitCall);
        }
    }
    
    public SnapshotManager getSessionManager() {
        // Returns null before start instead of failing.
        return snapshotEngine == null ? null : snapshotEngine.getSessionManager();
    }

    /**
     * After this the transaction has no request: setTotalTime and handleExitCall return quietly,
     * and addExitCall and recordExitCall log warnings.
     */
    public void cancelSnapshot(final TransactionContext4 transactionContext4) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request != null) {
            // The request is discarded before the context lets go of it, so its contents are
            // released while it is still reachable.
            request.discard();
            transactionContext4.setSnapshotRequest(null);
            transactionContext4.setSnapshotActive(false);
        }
    }

    /**
     * Reads SnapshotConfig.slowCallThreshold, which only configure writes. A pushed
     * SLOW_CALL_THRESHOLD_KEY changes SnapshotManager2.slowCallThreshold but not this result.
     */
    public int getThreshold() {
        return SnapshotConfig.slowCallThreshold;
    }

    /**
     * Records one exit call only in the request's aggregate stats. It does not add the call to the
     * snapshot and does not count it against the limit.
     */
    public void recordExitCall(final TransactionContext4 transactionContext4, final SnapshotExitCall snapshotExitCall) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request == null) {
            SnapshotManager2.LOG.warn(SnapshotManager2.messages[1] + transactionContext4);
            return;
        }
        request.getExitCallStats().record(snapshotExitCall);
    }
    
    /**
     * Same as recordExitCall, but it passes the caller's count along, and a missing request is
     * logged only at debug level.
     */
    public void recordExitCallCount(final TransactionContext4 transactionContext4, final SnapshotExitCall snapshotExitCall, final int currentExitCallCount) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request == null) {
            if (SnapshotManager2.LOG.isDebugEnabled()) {
                SnapshotManager2.LOG.debug(SnapshotManager2.messages[1] + transactionContext4);
            }
            return;
        }
        request.getExitCallStats().record(snapshotExitCall, currentExitCallCount);
    }
    
    /**
     * Merges the whole nested map of SnapshotExitCall stats into the request in one call. A
     * missing request is warned about, as in recordExitCall.
     */
    public void recordAggregatedExitCalls(final TransactionContext4 transactionContext4, final Map<String, Map<String, SnapshotExitCall>> aggregatedStats) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request == null) {
            SnapshotManager2.LOG.warn(SnapshotManager2.messages[1] + transactionContext4);
            return;
        }
        request.getExitCallStats().recordAll(aggregatedStats);
    }
    
    /**
     * Null-safe; a transaction without a request is left as it is.
     */
    public void suspendSnapshot(final TransactionContext4 transactionContext4) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request != null) {
            request.suspend();
        }
    }
    
    /**
     * Null-safe counterpart of suspendSnapshot.
     */
    public void resumeSnapshot(final TransactionContext4 transactionContext4) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request != null) {
            request.resume();
        }
    }
    
    /**
     * Applies one pushed property change to the matching static, or to PendingLimits during an
     * override, and then notifies config observers. It is synchronized with update, so an override
     * cannot start or end in the middle of a change.
     */
    @Override
    public synchronized void servicePropertyChanged(final String serviceName, final String propertyName, final String value) {
        // Read once on entry; it decides whether each matching branch ends the chain.
        final boolean flag = AgentCounters.controlFlag != 0;
        SnapshotManager2.LOG.info(SnapshotManager2.messages[9] + propertyName + SnapshotManager2.messages[14] + value);
        // Branches run in a fixed order inside the labeled block. When controlFlag is zero, the
        // first key that matches breaks out to the final notifyObservers; otherwise the later
        // checks are evaluated as well.
        handled: {
            if (propertyName.equals(SnapshotManager2.CAPTURE_ENABLED_KEY)) {
                // Boolean.parseBoolean turns anything but a case-insensitive "true", null
                // included, into false; the StringUtils branches below keep the current value
                // instead.
                SnapshotManager2.captureEnabled = Boolean.parseBoolean(value);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.STRICT_MODE_KEY)) {
                SnapshotManager2.strictMode = Boolean.parseBoolean(value);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.COMPRESSION_ENABLED_KEY)) {
                SnapshotManager2.compressionEnabled = Boolean.parseBoolean(value);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SAMPLING_ENABLED_KEY)) {
                SnapshotManager2.samplingEnabled = StringUtils.parseBoolean(value, SnapshotManager2.samplingEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.TRACE_ENABLED_KEY)) {
                SnapshotManager2.traceEnabled = StringUtils.parseBoolean(value, SnapshotManager2.traceEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.DEBUG_ENABLED_KEY)) {
                // A pushed debug flag that cannot be parsed turns debug mode off rather than
                // keeping it.
                SnapshotManager2.debugMode = StringUtils.parseBoolean(value, false);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.DEBUG_SETTING_KEY)) {
                // Goes through the same toggle as configure, so an unchanged recorder state only
                // logs.
                applySnapshotFlag(value);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.DETAIL_CAPTURE_ENABLED_KEY)) {
                SnapshotManager2.detailCaptureEnabled = StringUtils.parseBoolean(value, SnapshotManager2.detailCaptureEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.POLICY_DETAIL_KEY)) {
                SnapshotConfig.policyDetail = StringUtils.parseBoolean(value, SnapshotConfig.policyDetail);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.HOTSPOT_PROPERTY_KEY)) {
                final boolean enabled = StringUtils.parseBoolean(value, false);
                // Dereferences the engine, so pushes of this key need start to have run.
                snapshotEngine.setRecordingEnabled(enabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.FLUSH_ON_STOP_KEY)) {
                // During an override the new value is kept for later, while the live flag stays at
                // the true that applyUnlimitedLimits set.
                if (transientStats != null) {
                    transientStats.flushOnStop = StringUtils.parseBoolean(value, transientStats.flushOnStop);
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.flushOnStop = StringUtils.parseBoolean(value, SnapshotManager2.flushOnStop);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.DEEP_CAPTURE_KEY)) {
                SnapshotManager2.deepCaptureEnabled = StringUtils.parseBoolean(value, SnapshotManager2.deepCaptureEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SNAPSHOT_LIMIT_KEY)) {
                SnapshotManager2.snapshotLimit = StringUtils.parseInt(value, SnapshotManager2.snapshotLimit);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.BATCH_ENABLED_KEY)) {
                SnapshotManager2.batchEnabled = StringUtils.parseBoolean(value, SnapshotManager2.batchEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.COMPRESS_OUTPUT_KEY)) {
                SnapshotManager2.compressOutput = StringUtils.parseBoolean(value, SnapshotManager2.compressOutput);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SAMPLING_ON_KEY)) {
                SnapshotManager2.samplingOn = StringUtils.parseBoolean(value, SnapshotManager2.samplingOn);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SNAPSHOT_ALLOWED_KEY)) {
                SnapshotManager2.snapshotAllowed = StringUtils.parseBoolean(value, SnapshotManager2.snapshotAllowed);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.ASYNC_ENABLED_KEY)) {
                SnapshotManager2.asyncEnabled = StringUtils.parseBoolean(value, SnapshotManager2.asyncEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.CALL_STACK_TRACKING_KEY)) {
                SnapshotManager2.nestedDetailEnabled = StringUtils.parseBoolean(value, SnapshotManager2.nestedDetailEnabled);
                // The sampler is updated on every push, even when the value is unchanged.
                CallStackSampler3.setSamplingEnabled(SnapshotManager2.nestedDetailEnabled);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.HOTSPOT_ENABLED_KEY)) {
                final boolean enabled = StringUtils.parseBoolean(value, SnapshotManager2.hotspotEnabled);
                // Only a real change toggles the controller, refreshes HotspotSettings and logs; a
                // repeated value does none of these.
                if (SnapshotManager2.hotspotEnabled != enabled) {
                    SnapshotManager2.hotspotEnabled = enabled;
                    if (SnapshotManager2.hotspotEnabled) {
                        HotspotController.getInstance().enable();
                        if (flag) {
                            HotspotController.getInstance().disable();
                        }
                    }
                    else {
                        HotspotController.getInstance().disable();
                    }
                    HotspotSettings.refresh();
                    SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[13], SnapshotManager2.hotspotEnabled ? SnapshotManager2.messages[12] : SnapshotManager2.messages[11]));
                }
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SNAPSHOT_ENABLED_KEY)) {
                final boolean enabled = StringUtils.parseBoolean(value, SnapshotManager2.callStackEnabled);
                if (SnapshotManager2.callStackEnabled != enabled) {
                    SnapshotManager2.callStackEnabled = enabled;
                    SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[6], SnapshotManager2.callStackEnabled ? SnapshotManager2.messages[12] : SnapshotManager2.messages[11]));
                    // The null check lets this key be pushed before start; the engine picks up the
                    // field when start builds it.
                    if (snapshotEngine != null) {
                        snapshotEngine.setAlternateConfigEnabled(SnapshotManager2.callStackEnabled);
                    }
                }
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SLOW_THRESHOLD_MS_KEY)) {
                // An unparseable value keeps the current depth, and only a real change is logged.
                final int depth = StringUtils.parseInt(value, SnapshotManager2.callStackDepth);
                if (SnapshotManager2.callStackDepth != depth) {
                    SnapshotManager2.callStackDepth = depth;
                    SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[15], SnapshotManager2.callStackDepth));
                }
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.DETAIL_MODE_KEY)) {
                SnapshotManager2.detailMode = StringUtils.parseBoolean(value, SnapshotManager2.detailMode);
                // Before allServicesStarted, or when rejectionEnabled is set, the field is still
                // updated and the chain ends here, regardless of controlFlag.
                if (SnapshotManager2.snapshotInfoProvider == null) {
                    break handled;
                }
                SnapshotManager2.snapshotInfoProvider.setDetailMode(SnapshotManager2.detailMode);
                if (!flag) {
                    break handled;
                }
            }
            // The key comes from the message table rather than a named constant; it is the same
            // key configure reads for detailBufferSize.
            if (propertyName.equals(SnapshotManager2.messages[7])) {
                SnapshotManager2.detailBufferSize = StringUtils.parseInt(value, SnapshotManager2.detailBufferSize);
                if (!flag) {
                    break handled;
                }
            }
            // Every key not matched above is treated as numeric from here on, including unknown
            // keys.
            final int number = StringUtils.parseNonNegativeInt(value);
            // A negative result rejects the value: it logs a warning and returns before
            // notifyObservers, so observers never hear about a refused value.
            if (number < 0) {
                SnapshotManager2.LOG.warn(SnapshotManager2.messages[10] + propertyName + SnapshotManager2.messages[5] + value);
                return;
            }
            // while limits are overridden, new values are kept aside and applied when the override ends
            if (propertyName.equals(SnapshotManager2.CALL_STACK_CACHE_SIZE_KEY)) {
                // Each limit that update can override follows this two-step pattern: PendingLimits
                // first when it exists, otherwise the static.
                if (transientStats != null) {
                    transientStats.maxCallsPerSnapshot = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.maxCallsPerSnapshot = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.PAGE_CACHE_KEY)) {
                if (transientStats != null) {
                    transientStats.sessionCache = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.sessionCache.setValue(number);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.EXIT_CALL_CACHE_KEY)) {
                if (transientStats != null) {
                    transientStats.exitCallCache = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.exitCallCache.setValue(number);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SESSION_CACHE_KEY)) {
                if (transientStats != null) {
                    transientStats.callStackCache = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.callStackCache.setValue(number);
                if (!flag) {
                    break handled;
                }
            }
            // No PendingLimits step here, matching applyUnlimitedLimits, which leaves hotspotCache
            // untouched.
            if (propertyName.equals(SnapshotManager2.ERROR_CACHE_KEY)) {
                SnapshotManager2.hotspotCache.setValue(number);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.STACK_DEPTH_LIMIT_KEY)) {
                if (transientStats != null) {
                    transientStats.minChildCount = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.minChildCount = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.RETAINED_SNAPSHOTS_KEY)) {
                if (transientStats != null) {
                    transientStats.maxRetainedSnapshots = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.maxRetainedSnapshots = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.QUEUE_DEPTH_KEY)) {
                if (transientStats != null) {
                    transientStats.maxQueueDepth = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.maxQueueDepth = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SEGMENT_LIMIT_KEY)) {
                if (transientStats != null) {
                    transientStats.maxPendingCount = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.maxPendingCount = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_PAGE_SIZE_KEY)) {
                if (transientStats != null) {
                    transientStats.maxRetainedCount = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.maxRetainedCount = number;
                if (!flag) {
                    break handled;
                }
            }
            // Not overridable, so it applies at once even during an override.
            if (propertyName.equals(SnapshotManager2.MIN_DURATION_MS_KEY)) {
                SnapshotManager2.minDurationMs = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.LOCAL_CALLS_KEY)) {
                if (transientStats != null) {
                    transientStats.maxLocalCalls = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.maxLocalCalls = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.TIMEOUT_MS_KEY)) {
                if (transientStats != null) {
                    transientStats.timeoutMs = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotManager2.timeoutMs = number;
                if (!flag) {
                    break handled;
                }
            }
            // Only the SnapshotManager2 copy changes here; getThreshold keeps returning the value
            // configure copied.
            if (propertyName.equals(SnapshotManager2.SLOW_CALL_THRESHOLD_KEY)) {
                SnapshotManager2.slowCallThreshold = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_ARG_LENGTH_KEY)) {
                SnapshotManager2.maxArgLength = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_RETURN_LENGTH_KEY)) {
                SnapshotManager2.maxReturnLength = number;
                if (!flag) {
                    break handled;
                }
            }
            // This is the only SnapshotConfig limit that goes through PendingLimits; the other
            // policy keys below are written directly.
            if (propertyName.equals(SnapshotManager2.POLICY_DEPTH_KEY)) {
                if (transientStats != null) {
                    transientStats.policyDepth = number;
                    if (!flag) {
                        break handled;
                    }
                }
                SnapshotConfig.policyDepth = number;
                if (!flag) {
                    break handled;
                }
            }
            // Like the slow-call threshold, this leaves SnapshotConfig.maxSnapshots at its last
            // configured value.
            if (propertyName.equals(SnapshotManager2.MAX_SNAPSHOTS_KEY)) {
                SnapshotManager2.maxSnapshots = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SNAPSHOT_BATCH_SIZE_KEY)) {
                SnapshotManager2.snapshotBatchSize = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.FLUSH_INTERVAL_SEC_KEY)) {
                SnapshotManager2.flushIntervalSec = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.RETENTION_COUNT_KEY)) {
                SnapshotManager2.retentionCount = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.POLICY_EXIT_KEY)) {
                SnapshotConfig.policyExit = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.POLICY_MODE_KEY)) {
                SnapshotConfig.policyMode = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.POLICY_PRIORITY_KEY)) {
                SnapshotConfig.policyPriority = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.POLICY_QUEUE_KEY)) {
                SnapshotConfig.policyQueue = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.messages[16])) {
                // Values below 120 are raised to 120: 30 gives 120 seconds and 120000 ms, while
                // 600 gives 600000 ms.
                SnapshotConfig.intervalSeconds = Math.max(number, 120);
                SnapshotConfig.intervalMillis = 1000 * SnapshotConfig.intervalSeconds;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SAMPLE_COUNT_KEY)) {
                SnapshotManager2.sampleCount = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MIN_SAMPLES_KEY)) {
                SnapshotManager2.minSamples = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.BATCH_TIMEOUT_MS_KEY)) {
                SnapshotManager2.batchTimeoutMs = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_BATCH_BYTES_KEY)) {
                SnapshotManager2.maxBatchBytes = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.RETRY_INTERVAL_MS_KEY)) {
                SnapshotManager2.retryIntervalMs = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.RETRY_COUNT_KEY)) {
                SnapshotManager2.retryCount = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SAMPLING_RATE_KEY)) {
                SnapshotManager2.samplingRate = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_SAMPLING_DEPTH_KEY)) {
                SnapshotManager2.maxSamplingDepth = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.BATCH_QUEUE_SIZE_KEY)) {
                SnapshotManager2.batchQueue.setValue(number);
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.SAMPLING_RATE_OVERRIDE_KEY)) {
                SnapshotManager2.samplingRateOverride = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.EXIT_CALL_LIMIT_KEY)) {
                SnapshotManager2.exitCallLimit = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.HOTSPOT_LIMIT_KEY)) {
                SnapshotManager2.hotspotLimit = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_EVENT_COUNT_KEY)) {
                SnapshotManager2.maxEventCount = number;
                if (!flag) {
                    break handled;
                }
            }
            // configure does not read this key, so SnapshotConfig.policySize changes only through
            // pushes.
            if (propertyName.equals(SnapshotManager2.POLICY_SIZE_KEY)) {
                SnapshotConfig.policySize = number;
                if (!flag) {
                    break handled;
                }
            }
            if (propertyName.equals(SnapshotManager2.MAX_EXIT_CALLS_KEY)) {
                SnapshotManager2.maxCallsPerTransaction = number;
                if (!flag) {
                    break handled;
                }
            }
            // Reached when a valid number matched no key. The value is logged and dropped, yet
            // observers are still notified.
            SnapshotManager2.LOG.info(SnapshotManager2.messages[8] + propertyName + SnapshotManager2.messages[4]);
        }
        // Runs after every accepted change and after unknown keys; the only return that skips it
        // is the rejected-number path.
        SnapshotManager2.configObservable.notifyObservers();
    }
    
    /**
     * Stops snapshot work without unloading the service: it halts the engine, clears per-thread
     * hotspot data and the DTO cache, and pauses the hotspot manager.
     */
    public void hotDisable() {
        snapshotEngine.stop();
        AHotspotInterceptor.resetAllThreadData();
        TransactionDtoCache.reset();
        hotspotManager.pause();
    }
    
    /**
     * Restarts the engine and resumes the hotspot manager. The thread data and DTO cache that
     * hotDisable cleared are not brought back.
     */
    public void hotEnable() {
        snapshotEngine.start();
        hotspotManager.resume();
    }
    
    /**
     * A configured depth of exactly 10 defers to the call-stack filter's depth from
     * getDepth(false); any other value is returned as is, so 25 gives 25.
     */
    public int getPolicyDepth() {
        if (SnapshotConfig.policyDepth != 10) {
            return SnapshotConfig.policyDepth;
        }
        return snapshotEngine.getCallStackSettings().getDepth(false);
    }
    
    public int getPolicyQueue() {
        return SnapshotConfig.policyQueue;
    }
    
    /**
     * Writes to the filter object that the engine returns, which isCallStackCaptureEnabled reads
     * back.
     */
    public void setCallStackFilterEnabled(final boolean enabled) {
        snapshotEngine.getCallStackSettings().setEnabled(enabled);
    }
    
    /**
     * The engine calls this deep collection; here it is a pass-through.
     */
    public void setCaptureEnabled(final boolean enabled) {
        snapshotEngine.setDeepCollection(enabled);
    }
    
    /**
     * Returns exactly what getPolicyDepth does, including its 10-means-filter rule.
     */
    public int getEffectivePolicyDepth() {
        return this.getPolicyDepth();
    }
    
    public boolean isPolicyDetailEnabled() {
        return SnapshotConfig.policyDetail;
    }
    
    /**
     * Does nothing.
     */
    public void refresh() {
    }
    
    public CallStackFilter getCallStackFilter() {
        return snapshotEngine.getCallStackSettings();
    }
    
    public HotspotManager getHotspotManager() {
        return hotspotManager;
    }
    
    /**
     * Delegates to the engine and needs start to have run.
     */
    public void resetEngine() {
        snapshotEngine.reset();
    }
    
    /**
     * The engine decides whether a snapshot is due at the given time; nothing is checked here.
     */
    public boolean isSnapshotDue(final long time) {
        return snapshotEngine.isSnapshotDue(time);
    }
    
    /**
     * Clears the engine's pending state for all transactions; the overload below acts on a single
     * request.
     */
    public void clearPending() {
        snapshotEngine.clearPending();
    }

    /**
     * Only the request's exit-call state is cleared; a transaction without a request is left as it
     * is.
     */
    public void clearPending(final TransactionContext4 transactionContext4) {
        final SnapshotRequest request = transactionContext4.getSnapshotRequest();
        if (request != null) {
            request.clearExitCall();
        }
    }
    
    /** Most hot-method events that the hotspot manager takes before it starts counting again. */
    public static int getBufferSize() {
        return SnapshotManager2.maxHotspotEvents;
    }

    /** The hotspot manager's periodic refresh runs while tracing is on. */
    public static boolean isVerboseEnabled() {
        return SnapshotManager2.traceEnabled;
    }

    /**
     * Only configure sets it; see nestedCallsEnabled.
     */
    public static boolean isNestedCallsEnabled() {
        return SnapshotManager2.nestedCallsEnabled;
    }
    
    public static boolean isDeepCaptureEnabled() {
        return SnapshotManager2.deepCaptureEnabled;
    }
    
    /**
     * Integer.MAX_VALUE unless configured or pushed.
     */
    public static int getSnapshotLimit() {
        return SnapshotManager2.snapshotLimit;
    }
    
    public static boolean isBatchEnabled() {
        return SnapshotManager2.batchEnabled;
    }
    
    public static boolean isCompressOutput() {
        return SnapshotManager2.compressOutput;
    }
    
    public static boolean isSamplingOn() {
        return SnapshotManager2.samplingOn;
    }
    
    public static boolean isSnapshotAllowed() {
        return SnapshotManager2.snapshotAllowed;
    }
    
    public static int getSamplingRateOverride() {
        return SnapshotManager2.samplingRateOverride;
    }
    
    /**
     * Another name for addConfigObserver.
     */
    public static void addListener(final Observer observer) {
        addConfigObserver(observer);
    }

    public static void addConfigObserver(final Observer observer) {
        // Observers added here are notified by configure and by each accepted push.
        SnapshotManager2.configObservable.addObserver(observer);
    }
    
    /**
     * Removing an observer that was never added has no effect under java.util.Observable.
     */
    public static void removeConfigObserver(final Observer observer) {
        SnapshotManager2.configObservable.deleteObserver(observer);
    }
    
    /**
     * Strategies are stored as listeners on the engine, so this needs start to have run.
     */
    public void addSnapshotStrategy(final SnapshotStrategy snapshotStrategy) {
        snapshotEngine.addListener(snapshotStrategy);
    }
    
    public void removeSnapshotStrategy(final SnapshotStrategy snapshotStrategy) {
        snapshotEngine.removeListener(snapshotStrategy);
    }
    
    public static int getExitCallLimit() {
        return SnapshotManager2.exitCallLimit;
    }
    
    public static int getHotspotLimit() {
        return SnapshotManager2.hotspotLimit;
    }
    
    public static int getMaxEventCount() {
        return SnapshotManager2.maxEventCount;
    }
    
    /**
     * Receives the transaction monitor's override state. A Boolean true raises the limits, and
     * false brings back the values kept in PendingLimits; arguments of any other type are ignored.
     */
    @Override
    public synchronized void update(final Observable observable, final Object arg) {
        if (arg instanceof Boolean) {
            final boolean overridden = (boolean)arg;
            SnapshotManager2.LOG.info(String.format(SnapshotManager2.messages[27], Boolean.toString(overridden)));
            if (overridden) {
                // When controlFlag is zero the method returns here; otherwise restoreLimits runs
                // right after, applying and dropping the holder that was just created.
                this.applyUnlimitedLimits();
                if (AgentCounters.controlFlag == 0) {
                    return;
                }
            }
            // Does nothing when no override is active, so repeated false notifications are
            // harmless.
            this.restoreLimits();
        }
    }
    
    /**
     * Replacing the field drops any holder left from an earlier override without applying it.
     */
    private void createTransientStats() {
        SnapshotManager2.this.transientStats = new PendingLimits();
    }
    
    /**
     * Creates the holder first, so pushes from now on land in it, then lifts each overridable
     * limit.
     */
    private void applyUnlimitedLimits() {
        this.createTransientStats();
        // Only these statics, the two swapped holders and policyDepth change; exitCallCache,
        // hotspotCache, batchQueue and the non-overridable limits keep their values.
        SnapshotManager2.maxCallsPerSnapshot = Integer.MAX_VALUE;
        SnapshotManager2.sessionCache = new ConfigurationChangeEvent(Integer.MAX_VALUE);
        SnapshotManager2.callStackCache = new ConfigurationChangeEvent(Integer.MAX_VALUE);
        SnapshotManager2.minChildCount = Integer.MAX_VALUE;
        SnapshotManager2.maxPendingCount = Integer.MAX_VALUE;
        SnapshotManager2.maxRetainedCount = Integer.MAX_VALUE;
        // Integer.MIN_VALUE is not 10, so getPolicyDepth returns it as is for the whole override
        // instead of asking the call-stack filter.
        SnapshotConfig.policyDepth = Integer.MIN_VALUE;
        SnapshotManager2.maxQueueDepth = Integer.MAX_VALUE;
        SnapshotManager2.maxLocalCalls = Integer.MAX_VALUE;
        SnapshotManager2.maxRetainedSnapshots = Integer.MAX_VALUE;
        SnapshotManager2.timeoutMs = Integer.MAX_VALUE;
        SnapshotManager2.flushOnStop = true;
    }
    
    /**
     * Applies what was kept during the override and drops the holder, so later pushes go straight
     * to the statics again.
     */
    private void restoreLimits() {
        if (transientStats != null) {
            transientStats.apply();
            SnapshotManager2.this.transientStats = null;
        }
    }
    
    /**
     * Read by code outside this class; it reflects configure and any later pushes.
     */
    public static boolean isHotspotEnabled() {
        return SnapshotManager2.hotspotEnabled;
    }
    
    public static int getMaxCallsPerTransaction() {
        return SnapshotManager2.maxCallsPerTransaction;
    }
    
    public static boolean isAsyncEnabled() {
        return SnapshotManager2.asyncEnabled;
    }
    
    public static boolean isCallStackEnabled() {
        return SnapshotManager2.callStackEnabled;
    }
    
    /**
     * The value comes from SLOW_THRESHOLD_MS_KEY.
     */
    public static int getCallStackDepth() {
        return SnapshotManager2.callStackDepth;
    }
    
    /**
     * Null until allServicesStarted, and it stays null when rejectionEnabled is set.
     */
    public static SnapshotStatsSource getSnapshotStats() {
        return SnapshotManager2.snapshotInfoProvider;
    }
    
    /**
     * Widens the int field to long.
     */
    public static long getDetailBufferSize() {
        return SnapshotManager2.detailBufferSize;
    }
    
    // XOR with a key that cycles over five values
    private static String decodeString(final char[] array) {
        final int length = array.length;
        final char[] chars = array;
        for (int i = 0; i < length; ++i) {
            // The position modulo 5 picks which of the five key characters is XORed in.
            switch (i % 5) {
                case 0: {
                    chars[i] ^= 0x41;
                    break;
                }
                case 1: {
                    chars[i] ^= '\n';
                    break;
                }
                case 2: {
                    chars[i] ^= '~';
                    break;
                }
                case 3: {
                    chars[i] ^= '[';
                    break;
                }
                default: {
                    chars[i] ^= '0';
                    break;
                }
            }
        }
        return new String(chars).intern();
    }
    
    /**
     * Returns the string's characters as a fresh array; a one-character array gets an extra XOR
     * with '0' before decodeString applies its own key.
     */
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '0';
        }
        return charArray;
    }
    
    static {
        // The table is filled locally and published to messages only once every entry is set.
        final String[] messageTable = new String[30];
        // The keys are built first because later steps in this initializer read them: the two
        // system-property lookups and the propertyKeys set.
        HOTSPOT_ENABLED_KEY = decodeString(decodeChars(""));
        POLICY_SIZE_KEY = decodeString(decodeChars(""));
        SAMPLE_COUNT_KEY = decodeString(decodeChars(""));
        DETAIL_MODE_KEY = decodeString(decodeChars(""));
        TRACE_ENABLED_KEY = decodeString(decodeChars(""));
        SNAPSHOT_BATCH_SIZE_KEY = decodeString(decodeChars(""));
        POLICY_EXIT_KEY = decodeString(decodeChars(""));
        POLICY_MODE_KEY = decodeString(decodeChars(""));
        PAGE_CACHE_KEY = decodeString(decodeChars(""));
        RETRY_COUNT_KEY = decodeString(decodeChars(""));
        SEGMENT_LIMIT_KEY = decodeString(decodeChars(""));
        POLICY_DETAIL_KEY = decodeString(decodeChars(""));
        EXIT_CALL_LIMIT_KEY = decodeString(decodeChars(""));
        POLICY_QUEUE_KEY = decodeString(decodeChars(""));
        NESTED_CALLS_KEY = decodeString(decodeChars(""));
        MAX_BATCH_BYTES_KEY = decodeString(decodeChars(""));
        MAX_PAGE_SIZE_KEY = decodeString(decodeChars(""));
        CALL_STACK_TRACKING_KEY = decodeString(decodeChars(""));
        MIN_DURATION_MS_KEY = decodeString(decodeChars(""));
        SAMPLING_RATE_KEY = decodeString(decodeChars(""));
        BATCH_QUEUE_SIZE_KEY = decodeString(decodeChars(""));
        STACK_DEPTH_LIMIT_KEY = decodeString(decodeChars(""));
        MAX_EXIT_CALLS_KEY = decodeString(decodeChars(""));
        MAX_RETURN_LENGTH_KEY = decodeString(decodeChars(""));
        DEBUG_SETTING_KEY = decodeString(decodeChars(""));
        MAX_SAMPLING_DEPTH_KEY = decodeString(decodeChars(""));
        HOTSPOT_LIMIT_KEY = decodeString(decodeChars(""));
        MAX_PENDING_SNAPSHOTS_KEY = decodeString(decodeChars(""));
        SNAPSHOT_ALLOWED_KEY = decodeString(decodeChars(""));
        RETENTION_COUNT_KEY = decodeString(decodeChars(""));
        COMPRESS_OUTPUT_KEY = decodeString(decodeChars(""));
        RETRY_INTERVAL_MS_KEY = decodeString(decodeChars(""));
        FLUSH_INTERVAL_SEC_KEY = decodeString(decodeChars(""));
        SLOW_THRESHOLD_MS_KEY = decodeString(decodeChars(""));
        LOCAL_CALLS_KEY = decodeString(decodeChars(""));
        FLUSH_ON_STOP_KEY = decodeString(decodeChars(""));
        PROVIDER_DISABLED_KEY = decodeString(decodeChars(""));
        RETAINED_SNAPSHOTS_KEY = decodeString(decodeChars(""));
        ERROR_CACHE_KEY = decodeString(decodeChars(""));
        SESSION_CACHE_KEY = decodeString(decodeChars(""));
        POLICY_PRIORITY_KEY = decodeString(decodeChars(""));
        STRICT_MODE_KEY = decodeString(decodeChars(""));
        SLOW_CALL_THRESHOLD_KEY = decodeString(decodeChars(""));
        DETAIL_CAPTURE_ENABLED_KEY = decodeString(decodeChars(""));
        EXIT_CALL_CACHE_KEY = decodeString(decodeChars(""));
        COMPRESSION_ENABLED_KEY = decodeString(decodeChars(""));
        MAX_EVENT_COUNT_KEY = decodeString(decodeChars(""));
        TIMEOUT_MS_KEY = decodeString(decodeChars(""));
        POLICY_DEPTH_KEY = decodeString(decodeChars(""));
        SAMPLING_ENABLED_KEY = decodeString(decodeChars(""));
        DEEP_CAPTURE_KEY = decodeString(decodeChars(""));
        SNAPSHOT_ENABLED_KEY = decodeString(decodeChars(""));
        SNAPSHOT_LIMIT_KEY = decodeString(decodeChars(""));
        HOTSPOT_PROPERTY_KEY = decodeString(decodeChars(""));
        MAX_ARG_LENGTH_KEY = decodeString(decodeChars(""));
        CAPTURE_ENABLED_KEY = decodeString(decodeChars(""));
        QUEUE_DEPTH_KEY = decodeString(decodeChars(""));
        DEBUG_ENABLED_KEY = decodeString(decodeChars(""));
        MAX_HOTSPOT_EVENTS_KEY = decodeString(decodeChars(""));
        ASYNC_ENABLED_KEY = decodeString(decodeChars(""));
        SAMPLING_ON_KEY = decodeString(decodeChars(""));
        CALL_STACK_CACHE_SIZE_KEY = decodeString(decodeChars(""));
        MIN_SAMPLES_KEY = decodeString(decodeChars(""));
        BATCH_ENABLED_KEY = decodeString(decodeChars(""));
        SAMPLING_RATE_OVERRIDE_KEY = decodeString(decodeChars(""));
        MAX_SNAPSHOTS_KEY = decodeString(decodeChars(""));
        BATCH_TIMEOUT_MS_KEY = decodeString(decodeChars(""));
        messageTable[0] = decodeString(decodeChars(""));
        messageTable[1] = decodeString(decodeChars(""));
        messageTable[2] = decodeString(decodeChars(""));
        messageTable[3] = decodeString(decodeChars(""));
        messageTable[4] = decodeString(decodeChars(""));
        messageTable[5] = decodeString(decodeChars(""));
        messageTable[6] = decodeString(decodeChars(""));
        messageTable[7] = decodeString(decodeChars(""));
        messageTable[8] = decodeString(decodeChars(""));
        messageTable[9] = decodeString(decodeChars(""));
        messageTable[10] = decodeString(decodeChars(""));
        messageTable[11] = decodeString(decodeChars(""));
        messageTable[12] = decodeString(decodeChars(""));
        messageTable[13] = decodeString(decodeChars(""));
        messageTable[14] = decodeString(decodeChars(""));
        messageTable[15] = decodeString(decodeChars(""));
        messageTable[16] = decodeString(decodeChars(""));
        messageTable[17] = decodeString(decodeChars(""));
        messageTable[18] = decodeString(decodeChars(""));
        messageTable[19] = decodeString(decodeChars(""));
        messageTable[20] = decodeString(decodeChars(""));
        messageTable[21] = decodeString(decodeChars(""));
        messageTable[22] = decodeString(decodeChars(""));
        messageTable[23] = decodeString(decodeChars(""));
        messageTable[24] = decodeString(decodeChars(""));
        messageTable[25] = decodeString(decodeChars(""));
        messageTable[26] = decodeString(decodeChars(""));
        messageTable[27] = decodeString(decodeChars(""));
        messageTable[28] = decodeString(decodeChars(""));
        messageTable[29] = decodeString(decodeChars(""));
        // Must be assigned before any code indexes messages, including the logger name below.
        messages = messageTable;
        // The logger is created only after the table exists.
        LOG = Logger.getLogger(decodeString(decodeChars("")));
        // These are the defaults used whenever configure finds no value for a key.
        SnapshotManager2.maxCallsPerSnapshot = 20;
        SnapshotManager2.sessionCache = new ConfigurationChangeEvent(20);
        SnapshotManager2.exitCallCache = new ConfigurationChangeEvent(20);
        SnapshotManager2.callStackCache = new ConfigurationChangeEvent(5);
        SnapshotManager2.hotspotCache = new ConfigurationChangeEvent(50);
        SnapshotManager2.minChildCount = 5;
        SnapshotManager2.maxPendingCount = 20;
        SnapshotManager2.maxRetainedCount = 100;
        SnapshotManager2.minDurationMs = 50;
        SnapshotManager2.slowCallThreshold = 500;
        SnapshotManager2.maxArgLength = 100;
        SnapshotManager2.maxReturnLength = 100;
        SnapshotManager2.maxSnapshots = 1000;
        SnapshotManager2.maxPendingSnapshots = 1000;
        SnapshotManager2.snapshotBatchSize = 2;
        SnapshotManager2.flushIntervalSec = 1;
        SnapshotManager2.retentionCount = 20;
        SnapshotManager2.captureEnabled = false;
        SnapshotManager2.detailCaptureEnabled = true;
        SnapshotManager2.maxHotspotEvents = 10000;
        SnapshotManager2.strictMode = false;
        SnapshotManager2.sampleCount = 0;
        SnapshotManager2.minSamples = 10;
        SnapshotManager2.compressionEnabled = false;
        SnapshotManager2.batchTimeoutMs = 200;
        SnapshotManager2.maxBatchBytes = 5000;
        SnapshotManager2.retryIntervalMs = 1800000;
        SnapshotManager2.retryCount = 2;
        SnapshotManager2.samplingEnabled = false;
        SnapshotManager2.samplingRate = 50;
        SnapshotManager2.maxSamplingDepth = 999;
        SnapshotManager2.traceEnabled = false;
        // Uses DEBUG_ENABLED_KEY, which is already decoded by this point, as a system property
        // name; configure can override it later.
        SnapshotManager2.debugMode = SystemPropertyUtil.getBoolean(SnapshotManager2.DEBUG_ENABLED_KEY, false);
        // Assigned directly because batchQueue is final.
        batchQueue = new ConfigurationChangeEvent(0);
        SnapshotManager2.maxQueueDepth = 200;
        SnapshotManager2.maxRetainedSnapshots = 100;
        SnapshotManager2.maxLocalCalls = 100;
        SnapshotManager2.timeoutMs = 6000;
        SnapshotManager2.flushOnStop = false;
        SnapshotManager2.nestedCallsEnabled = false;
        SnapshotManager2.deepCaptureEnabled = false;
        SnapshotManager2.snapshotLimit = Integer.MAX_VALUE;
        SnapshotManager2.batchEnabled = false;
        SnapshotManager2.compressOutput = false;
        SnapshotManager2.samplingOn = false;
        SnapshotManager2.samplingRateOverride = 0;
        SnapshotManager2.exitCallLimit = 5;
        SnapshotManager2.hotspotLimit = 5;
        SnapshotManager2.maxEventCount = 5;
        SnapshotManager2.snapshotAllowed = true;
        // Created before any observer can register, since addConfigObserver is static.
        configObservable = new ConfigObservable();
        // The SNAPSHOT_ENABLED_KEY system property seeds the flag with true as the default;
        // configure's read uses the result as its own default.
        SnapshotManager2.callStackEnabled = SystemPropertyUtil.getBoolean(SnapshotManager2.SNAPSHOT_ENABLED_KEY, true);
        SnapshotManager2.callStackDepth = 500;
        SnapshotManager2.maxCallsPerTransaction = 100;
        SnapshotManager2.asyncEnabled = true;
        SnapshotManager2.nestedDetailEnabled = true;
        SnapshotManager2.rejectionEnabled = false;
        SnapshotManager2.detailMode = false;
        // The initial capacity of 16 is only a sizing hint; the set grows as the keys are added.
        propertyKeys = new HashSet<String>(16);
        SnapshotManager2.detailBufferSize = 500;
        SnapshotManager2.propertyKeys.add(SnapshotManager2.CALL_STACK_CACHE_SIZE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.PAGE_CACHE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.EXIT_CALL_CACHE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SESSION_CACHE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.ERROR_CACHE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.STACK_DEPTH_LIMIT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SEGMENT_LIMIT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_PAGE_SIZE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MIN_DURATION_MS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SLOW_CALL_THRESHOLD_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_ARG_LENGTH_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_RETURN_LENGTH_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.POLICY_DEPTH_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_SNAPSHOTS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SNAPSHOT_BATCH_SIZE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.FLUSH_INTERVAL_SEC_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.RETENTION_COUNT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.CAPTURE_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.POLICY_EXIT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.POLICY_MODE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.STRICT_MODE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SAMPLE_COUNT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MIN_SAMPLES_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.COMPRESSION_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.BATCH_TIMEOUT_MS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_BATCH_BYTES_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.RETRY_INTERVAL_MS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.RETRY_COUNT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SAMPLING_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SAMPLING_RATE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_SAMPLING_DEPTH_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.TRACE_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.DEBUG_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.DEBUG_SETTING_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.DETAIL_CAPTURE_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.BATCH_QUEUE_SIZE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.RETAINED_SNAPSHOTS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.QUEUE_DEPTH_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.LOCAL_CALLS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.TIMEOUT_MS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.POLICY_PRIORITY_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.HOTSPOT_PROPERTY_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.FLUSH_ON_STOP_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.NESTED_CALLS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.DEEP_CAPTURE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SNAPSHOT_LIMIT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.BATCH_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.COMPRESS_OUTPUT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SAMPLING_ON_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SNAPSHOT_ALLOWED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SAMPLING_RATE_OVERRIDE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.EXIT_CALL_LIMIT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.HOTSPOT_LIMIT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_EVENT_COUNT_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.POLICY_SIZE_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.HOTSPOT_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.MAX_EXIT_CALLS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.ASYNC_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SNAPSHOT_ENABLED_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.SLOW_THRESHOLD_MS_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.CALL_STACK_TRACKING_KEY);
        SnapshotManager2.propertyKeys.add(SnapshotManager2.DETAIL_MODE_KEY);
        // The detail buffer key comes from the message table, so it is added after messages is
        // assigned.
        SnapshotManager2.propertyKeys.add(SnapshotManager2.messages[7]);
    }

    /**
     * Nothing in this class writes exitCallEnabled after its initializer, so it reports true
     * unless code elsewhere changes the public field.
     */
    public static boolean isExitCallEnabled() {
        return exitCallEnabled;
    }
}
