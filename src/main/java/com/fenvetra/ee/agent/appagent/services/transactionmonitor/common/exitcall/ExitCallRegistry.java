/*
 * Maps outgoing calls of monitored transactions to backend components that the controller
 * resolves. An exit call enters the pending map, either directly or through assignOverflowBackend
 * or resolveExitPointName, and is reported through toUnresolvedBackendCallInfos. When resolutions
 * arrive through registerResolutions, registerUnresolvedCalls or registerResolution, the call
 * moves into resolvedExitCalls or backendByExitCall, and the metrics that addMetric buffered for
 * it are rebuilt against the backend id. Backend ids are tracked separately as pending or
 * resolved, and backend states carry timestamps for staleness checks. restoreState swaps in
 * resolution maps from a snapshot and prunes calls that point at removed backends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractKeyedEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExitCallRegistry {
    /**
     * Assigned at the end of the static initializer, after the string table exists, because its
     * name is built with decodeString.
     */
    public static final Logger logger;

    /** Placeholder value stored in the key-only maps. */
    public static final String DEFAULT_VALUE = "";

    /** Returned when an exit point name has no resolved backend key. */
    public static final String UNRESOLVED_BACKEND_KEY;
    
    /**
     * Exit calls awaiting resolution; only the keys matter, and each value is DEFAULT_VALUE. The
     * config listener receives this map, and getTotalSize counts it toward the exit call limit.
     */
    private final BoundedMap<ExitCallInfo, String> pendingExitCalls;
    
    /**
     * Exit calls resolved without a destination, each mapped to a ResolvedIdentity of the backend
     * alone. getResolvedBackend and resolveExitPointName read this map, reset clears it and
     * removeBackends prunes it.
     */
    private final BoundedMap<ExitCallInfo, AbstractKeyedEntry> resolvedExitCalls;
    
    /**
     * Exit calls resolved with a destination component. The field is volatile because restoreState
     * replaces the whole map rather than editing it, so readers on other threads see the new
     * reference.
     */
    private volatile ConcurrentKeyedMap<ExitCallInfo, AbstractKeyedEntry> backendByExitCall;

    /**
     * Per-backend destination and timestamp, read by getBackendName, isBackendStale and
     * touchBackend; restoreState also replaces this map wholesale.
     */
    private volatile ConcurrentKeyedMap<ComponentId, BackendState> backendStates;
    
    /**
     * Metric records buffered per exit call and per transaction context until the call resolves,
     * when flushMetrics rebuilds them with the backend id.
     */
    private final BoundedMap<ExitCallInfo, BoundedMap<TransactionContext, BoundedCounter<MetricRecord>>> metricsByExitCall;
    
    /**
     * Name index filled by callers through putBackendByName; cleared by reset, by restoreState and
     * whenever removeBackends drops a resolution.
     */
    private final BoundedMap<String, AbstractKeyedEntry> backendsByName;

    /**
     * Cache that resolveExitPointName fills with prefixed resolved names, so a later lookup of the
     * same name skips the exit call store.
     */
    private final BoundedMap<String, AbstractKeyedEntry> backendsByAltName;

    /**
     * Backend ids marked pending; only the keys matter.
     */
    private final BoundedMap<Long, String> pendingBackendIds;
    
    /**
     * Backend ids marked resolved; moveToResolved moves an id here from the pending set.
     */
    private final BoundedMap<Long, String> resolvedBackendIds;
    
    /**
     * Supplies the exit call limit, the enabled flag and the event service, and is handed to each
     * bounded cache.
     */
    private final TransactionMonitor config;
    
    private final ExitPointFilter exitPointResolver;

    private final ExitCallStore exitCallStore;
    
    public static final int UNSET = -1;
    
    /**
     * Starts at UNSET (-1), and reset puts it back there.
     */
    private LongCounter counter = new   LongCounter(UNSET);

    /**
     * 1000 * 60 * 5 = 300000 ms, the age after which isBackendStale treats a backend state as
     * stale.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 1000 * 60 * 5;
    private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

    /**
     * Holds 31 strings (indexes 0x0 to 0x1e) used as log text, attribute keys and name prefixes
     * throughout the class.
     */
    private static final String[] stringTable;
    
    static {
        // The array is sized 0x1f = 31, so the highest index filled below, 30, is the last slot.
        String[] theStringTable = new String[0x1f];
        UNRESOLVED_BACKEND_KEY = decodeString(decodeChars(""));
        theStringTable[0]   = decodeString(decodeChars(""));
        theStringTable[1]   = decodeString(decodeChars(""));
        theStringTable[2]   = decodeString(decodeChars(""));
        theStringTable[3]   = decodeString(decodeChars(""));
        theStringTable[4]   = decodeString(decodeChars(""));
        theStringTable[5]   = decodeString(decodeChars(""));
        theStringTable[6]   = decodeString(decodeChars(""));
        theStringTable[7]   = decodeString(decodeChars(""));
        theStringTable[8]   = decodeString(decodeChars(""));
        theStringTable[9]   = decodeString(decodeChars(""));
        theStringTable[10]  = decodeString(decodeChars(""));
        theStringTable[11]  = decodeString(decodeChars(""));
        theStringTable[12]  = decodeString(decodeChars(""));
        theStringTable[13]  = decodeString(decodeChars(""));
        theStringTable[14]  = decodeString(decodeChars(""));
        theStringTable[15]  = decodeString(decodeChars(""));
        theStringTable[16]  = decodeString(decodeChars(""));
        theStringTable[17]  = decodeString(decodeChars(""));
        theStringTable[18]  = decodeString(decodeChars(""));
        theStringTable[19]  = decodeString(decodeChars(""));
        theStringTable[20]  = decodeString(decodeChars(""));
        theStringTable[21]  = decodeString(decodeChars(""));
        theStringTable[22]  = decodeString(decodeChars(""));
        theStringTable[23]  = decodeString(decodeChars(""));
        theStringTable[24]  = decodeString(decodeChars(""));
        theStringTable[25]  = decodeString(decodeChars(""));
        theStringTable[26]  = decodeString(decodeChars(""));
        theStringTable[27]  = decodeString(decodeChars(""));
        theStringTable[28]  = decodeString(decodeChars(""));
        theStringTable[29]  = decodeString(decodeChars(""));
        theStringTable[30]  = decodeString(decodeChars(""));
        stringTable = theStringTable;
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    /**
     * Creates an ExitCallRegistry and registers its config listener.
     */
    public ExitCallRegistry(TransactionMonitor config, ExitPointFilter exitPointResolver) {
        this.config = config;
        // Bounded to 500 entries. It must be assigned before registerListener runs, because the
        // listener is built around this field and would otherwise receive null.
        this.pendingExitCalls = new BoundedCache<ExitCallInfo, String>(
                500,
                stringTable[0x19],
                stringTable[0x16],
                config);
        // The listener is registered once the pending map it clears exists.
        registerListener();
        this.resolvedExitCalls = new BoundedMap<ExitCallInfo, AbstractKeyedEntry>();
        this.backendByExitCall = new ConcurrentKeyedMap<ExitCallInfo, AbstractKeyedEntry>();
        this.backendStates = new ConcurrentKeyedMap<ComponentId, BackendState>();
        // Also bounded to 500 entries, one per exit call, each holding a nested map per
        // transaction context.
        this.metricsByExitCall = new BoundedCache<ExitCallInfo, BoundedMap<TransactionContext, BoundedCounter<MetricRecord>>>(
                500,
                stringTable[0x19],
                stringTable[0x18],
                config);
        this.backendsByName = new BoundedMap<String, AbstractKeyedEntry>();
        this.backendsByAltName = new BoundedMap<String, AbstractKeyedEntry>();
        // The two backend id sets are bounded to 100 entries each.
        this.pendingBackendIds = new BoundedCache<Long, String>(
                100,
                stringTable[0x19],
                stringTable[0x15],
                config);
        this.resolvedBackendIds = new BoundedCache<Long, String>(
                100,
                stringTable[0x19],
                stringTable[0x17],
                config);
        // The store and the resolver share one ExitPointFilter; resolveExitPointName uses both.
        this.exitCallStore = new ExitCallStore(exitPointResolver);
        this.exitPointResolver = exitPointResolver;
	}
    
    /**
     * Builds one controller DTO per pending exit call, carrying its type, subtype and identifying
     * properties as resolution info, its display name, and its optional properties as meta info.
     * With clearPendingCalls true, each call is removed through the iterator as it is reported, so
     * the next call returns only calls registered since then.
     */
    public List<UnresolvedBackendCallInfo> toUnresolvedBackendCallInfos(boolean clearPendingCalls) {
        List<UnresolvedBackendCallInfo> backendCallInfos = new ArrayList<UnresolvedBackendCallInfo>();
        for (MapIterator<ExitCallInfo, String> iter = pendingExitCalls.keyIterator();
                iter.hasNext();) 
        {
            ExitCallInfo eci = iter.next();
            UnresolvedBackendCallInfo ubci = new UnresolvedBackendCallInfo();
            ubci.setResolutionInfo(new NodeResolutionInfo(eci.getExitPointType(),
                    eci.getExitPointSubtype(),
                    NameValuePair.convertMap(eci.getIdentifyingProperties())));
            ubci.setDisplayName(eci.getDisplayName());
            ubci.setMetaInfo(NameValuePair.convertMap(eci.getOptionalProperties()));
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[0x1e] + ubci.getDisplayName() + stringTable[0x1d] + ubci.toString());
            }
            backendCallInfos.add(ubci);
            // Removal goes through the iterator so the walk over the pending keys can continue.
            if (clearPendingCalls) iter.remove();
        }
        return backendCallInfos;
    }

    /**
     * Records the backend an exit call resolved to and flushes its buffered metrics.
     */
    private void registerResolvedExitCall(ComponentId backend, ExitCallInfo exitCallInfo) {
        // Metrics are rebuilt before the call leaves the pending map, using the metrics still
        // buffered under the same ExitCallInfo key.
        flushMetrics(backend, exitCallInfo);
        resolvedExitCalls.put(exitCallInfo, new ResolvedIdentity(backend));
        pendingExitCalls.remove(exitCallInfo);
    }

    /**
     * Like registerResolvedExitCall, but records the call under both the destination and the
     * backend, and stores a BackendState whose destination flag is destApp.
     */
    private void registerDestinationBackend(ComponentId backend, ComponentId dest, ExitCallInfo exitCallInfo, boolean destApp) {
        flushMetrics(backend, exitCallInfo);
        backendByExitCall.put(exitCallInfo, new ResolvedIdentity(dest, backend));
        backendStates.put(backend, new BackendState(dest, destApp));
        // Now remove from in-progress collection
        pendingExitCalls.remove(exitCallInfo);
    }

    /**
     * For each transaction context that buffered metrics for this call, asks that context's metric
     * service to rebuild every record with the backend id in string form. Calls with nothing
     * buffered do nothing.
     */
    private void flushMetrics(ComponentId backend, ExitCallInfo exitCallInfo) {
        BoundedMap<TransactionContext, BoundedCounter<MetricRecord>> metricsByContext = metricsByExitCall.get(exitCallInfo);
        if (metricsByContext != null) {
            for (MapIterator<TransactionContext, BoundedCounter<MetricRecord>> iter1 = metricsByContext.keyIterator();
                    iter1.hasNext();) 
            {
                TransactionContext context = iter1.next();
                BoundedCounter<MetricRecord> metrics = metricsByContext.get(context);
                for (MapIterator<MetricRecord, Boolean> iter2 = metrics.elementIterator();
                        iter2.hasNext();) 
                {
                    MetricRecord metric = iter2.next();
                    context.getMetricService().rebuildRecord(
                            metric, 
                            exitCallInfo,
                            String.valueOf(backend),
                            null, 
                            true);
                }
            }
        }
    }

    /**
     * A null map is ignored. Each entry is passed with destination 0, so every one goes through
     * registerResolvedExitCall rather than the destination path.
     */
    public void registerResolutions(Map<Long, NodeResolutionInfo> pendingBackendResolutionInfos) {
        if (pendingBackendResolutionInfos == null) {
            return;
        }
        for (long nextId : pendingBackendResolutionInfos.keySet()) {
            registerResolution(nextId, 0L, pendingBackendResolutionInfos.get(nextId), false);
        }
    }

    /**
     * Picks the destination application id when it is positive, else the application component id.
     * For example, destination 0 and component 42 yield registerResolution(id, 42, info, false),
     * which still takes the destination path because 42 > 0.
     */
    public void registerUnresolvedCalls(Collection<UnresolvedBackendCallInfo> unresolvedCalls) {
        for (UnresolvedBackendCallInfo unresolvedBackend : unresolvedCalls) {
            long nextId = unresolvedBackend.getId();
            long agentComponentId = unresolvedBackend.getApplicationComponentId();
            long nextDestinationId = unresolvedBackend.getDestinationApplicationId();
            NodeResolutionInfo pendingBackendResolutionInfo = unresolvedBackend.getResolutionInfo();
            boolean isDestination = (nextDestinationId > 0);
            registerResolution(nextId,
                    isDestination ? nextDestinationId : agentComponentId,
                    pendingBackendResolutionInfo,
                    isDestination);
        }
    }

    /**
     * Rebuilds an ExitCallInfo from the controller's type, subtype and properties so that it
     * matches the key the pending map and the metric buffer hold. A positive nextDestination
     * selects the destination path; zero or a negative value records a plain resolution.
     */
    public void registerResolution(long nextId, long nextDestination, NodeResolutionInfo pendingBackendResolutionInfo, boolean isDestination) {
        // Without resolution info no key can be rebuilt, so the entry is logged and skipped.
        if (pendingBackendResolutionInfo == null) {
            logger.warn(stringTable[0x14] + nextId + DEFAULT_VALUE + pendingBackendResolutionInfo + stringTable[0x13]);
            return;
        }
        TransactionExitPointType exitPointType = pendingBackendResolutionInfo.getExitPointType();
        String exitPointSubType = pendingBackendResolutionInfo.getExitPointSubtype();
        Map<String, String> properties = 
            NameValuePair.convertNameValuePairsToMap(pendingBackendResolutionInfo.getProperties());
        ComponentId backendIdentifier = new ComponentId(nextId);
        ExitCallInfo eci = new ExitCallInfo(exitPointType, properties);
        eci.setExitPointSubtype(exitPointSubType);
        if (nextDestination > 0) {
            registerDestinationBackend(backendIdentifier, new ComponentId(Long.valueOf(nextDestination)), eci, isDestination);
        } else {
            registerResolvedExitCall(backendIdentifier, eci);
        }
    }
    
    /**
     * Does nothing when no config was given; otherwise it wraps the pending map in the observer it
     * registers.
     */
    protected void registerListener() {
        if (this.config != null) {
            this.config.registerObserver(new JmsReflectionUtil(this.pendingExitCalls));
        }
    }

    /**
     * Lazily creates the per-call map and the per-context counter. A record already present for
     * that context is not added again, so repeated calls with the same record keep one copy.
     */
    public void addMetric(ExitCallInfo exitCallInfo, TransactionContext context, MetricRecord mr) {
        BoundedMap<TransactionContext, BoundedCounter<MetricRecord>> metricsByContext = metricsByExitCall.get(exitCallInfo);
        if (metricsByContext == null) {
            metricsByContext = new BoundedMap<TransactionContext, BoundedCounter<MetricRecord>>();
            metricsByExitCall.put(exitCallInfo, metricsByContext);
        }
        BoundedCounter<MetricRecord> metricRecords = metricsByContext.get(context);
        if (metricRecords == null) {
            metricRecords = new BoundedCounter<MetricRecord>();
            metricsByContext.put(context, metricRecords);
        }
        if (!metricRecords.contains(mr)) {
            metricRecords.add(mr);
        }
    }

    /**
     * Resolve an ExitCallInfo to a location.
     * @param exitCallInfo The ExitCallInfo to resolve to a location.
     * @return The resolved location identifier for this ExitCallInfo. Null if
     * the ExitCallInfo has been unable to be resolved or is pending resolution.
     */
    public AbstractKeyedEntry getResolvedBackend(ExitCallInfo exitCallInfo) {
        // Looks only in resolvedExitCalls; calls resolved with a destination are found through
        // getBackendByExitCall instead.
        AbstractKeyedEntry ident = resolvedExitCalls.get(exitCallInfo);
        if (ident != null) return ident;
        return null;
    }

	/**
	 * @return The current counter value.
	 */
	public long getCounter() {
		return counter.get();
	}

	/**
	 * Sets the counter value.
	 */
	public void setCounter(long counter) {
		this.counter.set(counter);
	}
	
	public AbstractKeyedEntry getBackendByExitCall(ExitCallInfo exitCallInfo) {
        if (logger.isTraceEnabled()) logger.trace(stringTable[0xd] + exitCallInfo);
		// The two trace lines log the key, then the result together with the whole map.
		AbstractKeyedEntry ident = backendByExitCall.get(exitCallInfo);
        if (logger.isTraceEnabled()) logger.trace(stringTable[0xb] + ident + 
                stringTable[0xc] + backendByExitCall);
		// An entry with an empty or null label counts as unresolved, so callers get null for it.
		if (ident != null && StringUtils.isNotEmpty(ident.getLabel())) return ident;
		return null;
	}
	
	/**
	 * Gets the backend ids in the registry.
	 * @return The backend ids in the registry.
	 */
	public long[] getBackendIds() {
		// The set removes duplicates: a backend id that appears in both resolution maps and in an
		// id set is returned once. It gathers component ids from both resolution maps, then the
		// keys of the pending and resolved id sets.
		Set<Long> backendIds = new HashSet<Long>();
		Collection<AbstractKeyedEntry> values = backendByExitCall.values();
		for (AbstractKeyedEntry ki : values) {
		    ComponentId component = ki.getComponent();
			backendIds.add(component.getId());
		}
		values = resolvedExitCalls.values();
		for (AbstractKeyedEntry ki : values) {
            ComponentId component = ki.getComponent();
			backendIds.add(component.getId());
		}
		backendIds.addAll(pendingBackendIds.keys());
		backendIds.addAll(resolvedBackendIds.keys());
		return ArrayFormatter.toLongArray(backendIds);
	}
	
	public int getTotalSize() {
		// Counts resolved plus pending exit calls and leaves out backendByExitCall;
		// assignOverflowBackend compares this total with the configured maximum.
		return this.resolvedExitCalls.size() + pendingExitCalls.size();
	}
	
	/**
	 * Each identifying property costs key length + value length + 2. For example, a 10-char key
	 * with a 500-char value (512) plus an 8-char key with a 250-char value (260) totals 772 > 760,
	 * so the call is over the limit. Null or empty properties give 0.
	 */
	public boolean exceedsPropertyLimit(ExitCallInfo exitCallInfo) {
	    int totalPropertySize = 0;
	    Map<String, String> properties = exitCallInfo.getIdentifyingProperties();
	    if (properties != null && properties.size() > 0) {
    	    for (String key : properties.keySet()) {
    	        String value = properties.get(key);
    	        totalPropertySize += key.length() + value.length() + 2;
    	    }
	    }
	    if (totalPropertySize > 760) {
	        if (logger.isDebugEnabled()) {
                logger.debug(stringTable[0x10] + totalPropertySize);
            }
	        return true;
	    }
	    return false;
	}
	
	public final void assignOverflowBackend(ExitCallInfo exitCallInfo, String exitCallName) {
        // When the maximum is already reached, the property check is skipped, and the debug log
        // reports the maximum as the reason.
        boolean exceedsMaximum = (getTotalSize() >= config.getMaxExitCalls());
	    boolean exceedsPropertyLimit = !exceedsMaximum && exceedsPropertyLimit(exitCallInfo);
        if (exceedsMaximum || exceedsPropertyLimit) {
            if (logger.isDebugEnabled()) {
                if (exceedsMaximum) {
                    logger.debug(stringTable[0x1] + exitCallInfo
                            + stringTable[0x3] + config.getMaxExitCalls() + stringTable[0x2]);
                }
                else {
                    logger.debug(stringTable[0x1] + exitCallInfo + stringTable[0x0]);
                }
            }
            // An over-limit call is not added to the pending map; it gets the backend key of its
            // exit point name instead, or UNRESOLVED_BACKEND_KEY while that name is unresolved.
            exitCallInfo.setOverflowBackend(resolveExitPointName(exitCallInfo.getExitPointType(), exitCallName));
        }
        else {
            registerPendingExitCall(exitCallInfo);
        }
	}

    /**
     * Truncates the display name only when identifying properties exist, then adds the call to the
     * pending map once; a call already present is left as it is.
     */
    public void registerPendingExitCall(ExitCallInfo exitCallInfo) {
        // The display name is only truncated when identifying properties are present
        Map<String, String> properties = exitCallInfo.getIdentifyingProperties();
        if (properties == null || properties.isEmpty()) {
            logger.debug(stringTable[0x1c] + exitCallInfo);
        }
        else {
            truncateDisplayName(exitCallInfo);
        }
        if (!pendingExitCalls.containsKey(exitCallInfo)) {
            pendingExitCalls.put(exitCallInfo, DEFAULT_VALUE);
        }
	}
    
    /**
     * Display names longer than 100 characters keep their first 100, so a 130-character name
     * becomes 100 characters; shorter, empty and null names are left alone.
     */
    public void truncateDisplayName(ExitCallInfo eci) {
        String displayName = eci.getDisplayName();
        if (StringUtils.isNotEmpty(displayName) && displayName.length() > 100) {
            eci.setDisplayName(displayName.substring(0, 100));
        }
    }
	
	public Collection<Long> getPendingBackendIds() {
		return pendingBackendIds.keys();
	}

    public Collection<Long> getResolvedBackendIds() {
        return resolvedBackendIds.keys();
    }
    
    /**
     * Adds the id to the pending set only if it is absent there.
     */
    public void markPendingBackend(Long backendId) {
        if (!pendingBackendIds.containsKey(backendId)) {
            pendingBackendIds.put(backendId, DEFAULT_VALUE);
        }   
    }
    
    /**
     * Returns early for an id that is already resolved; otherwise it only marks the id pending,
     * and moveToResolved performs the move.
     */
    public void markBackendResolved(Long backendId) {
        if (resolvedBackendIds.containsKey(backendId)) {
            return;
        }
        if (!pendingBackendIds.containsKey(backendId)) {
            pendingBackendIds.put(backendId, DEFAULT_VALUE);
        }
    }

    /**
     * Looks up by the numeric id of the ComponentId and logs at debug level only on a hit.
     */
    public boolean isPendingBackend(ComponentId backendId) {
        boolean result = pendingBackendIds.containsKey(backendId.getId());
        if (result && logger.isDebugEnabled()) {
            logger.debug(stringTable[0x11] + backendId + stringTable[0x12]);
        }
        return result;
    }
    
    /**
     * Removes the id from pending and adds it to resolved, whether or not it was pending before.
     */
    public void moveToResolved(Long backendId) {
        pendingBackendIds.remove(backendId);
        resolvedBackendIds.put(backendId, DEFAULT_VALUE);
    }
    
    /**
     * Returns the string form of the state's destination component, with DEFAULT_VALUE prefixed
     * when the state is flagged as a destination. Returns null when the backend has no state.
     */
    public String getBackendName(ComponentId backendId) {
        BackendState state = backendStates.get(backendId);
        if (state != null) {
            if (state.isDestination()) {
                return DEFAULT_VALUE + state.getComponentId().toString();
            }
            else {
                return state.getComponentId().toString();
            }
        }
        return null;
    }
    
    /**
     * Stale means the timestamp plus timeoutMillis falls before now. For example, a timestamp of
     * 1,000,000 and a now of 1,300,001 gives 1,300,000 < 1,300,001, which is stale. A missing
     * state or a timestamp of 0 or less also returns true.
     */
    public boolean isBackendStale(ComponentId backendId) {
        BackendState state = backendStates.get(backendId);
        if (state != null && state.getTimestamp() > 0) {
            long ts = Clock.now();
            boolean stale = state.getTimestamp() + timeoutMillis < ts;
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[0xf] + stale);
            }
            // The warned flag on the state limits the event to the first stale check; a new state
            // put for the backend starts unwarned.
            if (stale && !state.isWarned()) {
                // Reported only once per backend state
                reportStaleBackend(ts, backendId, state);
                state.setWarned(true);
            }
            return stale;
        }
        return true;
    }

    /**
     * Logs a warning and posts a WARN agent event carrying the backend id and the destination
     * component as attributes, stamped with the same time used in the staleness check.
     */
    private void reportStaleBackend(long ts, ComponentId backendId, BackendState state) {
        String componentString = backendId.toString();
        String agentBackendId = state.getComponentId().toString();
        String message = stringTable[0x8] + backendId + stringTable[0x6] + state.getComponentId();
        logger.warn(message);
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(stringTable[0x7], componentString);
        attributes.put(stringTable[0x5], agentBackendId);
        AgentEventData backendReporterEvent = new AgentEventData(ts, NotificationSeverity.WARN, 
                EventType.AGENT_EVENT, attributes, message);
        backendReporterEvent.setSubType(stringTable[0x4]);
        config.getEventService().postEvent(backendReporterEvent);
    }

    /**
     * Refreshes the timestamp that isBackendStale compares; a backend without state is ignored.
     */
    public void touchBackend(ComponentId backendId) {
        BackendState state = backendStates.get(backendId);
        if (state != null) {
            state.setTimestamp(Clock.now());
        }
    }
    
    public BackendState getBackendState(ComponentId backendId) {
        return backendStates.get(backendId);
    }
    
    public boolean hasPendingCalls() {
        return !pendingExitCalls.isEmpty();
    }

    public void putBackendByName(String name, AbstractKeyedEntry backend) {
        backendsByName.put(name, backend);
    }

    public AbstractKeyedEntry getBackendByName(String name) {
        return backendsByName.get(name);
    }

    /** The id of the backend registered under that name, or null when none is. */
    public Long getId(String name) {
        // Returns null either when no backend is registered under the name or when the registered
        // entry has no backend id.
        AbstractKeyedEntry backend = getBackendByName(name);
        ComponentId backendId = backend == null ? null : backend.getBackendId();
        return backendId == null ? null : backendId.getValue();
    }

    public void putBackendByAltName(String name, AbstractKeyedEntry backend) {
        backendsByAltName.put(name, backend);
    }

    public AbstractKeyedEntry getBackendByAltName(String name) {
        return backendsByAltName.get(name);
    }

    /** The backend configurations of the custom exit points by exit-point type, as the controller last sent them. */
    private final Map<TransactionExitPointType, Collection<?>> backendConfigs = new java.util.concurrent.ConcurrentHashMap<TransactionExitPointType, Collection<?>>();

    /**
     * Keeps the backend configurations that the controller sent with the exit points of that type,
     * replacing those of the last answer.
     */
    public void applyBackendConfigs(Collection<?> configs, TransactionExitPointType type, String source) {
        // Copies the collection so that later changes to the caller's collection do not reach the
        // stored configs; an existing entry for the type is replaced.
        backendConfigs.put(type, new ArrayList<Object>(configs));
        if (logger.isDebugEnabled()) {
            logger.debug(configs.size() + " backend configurations of " + type + " from " + source);
        }
    }

    /**
     * Clears only the resolved exit calls, the counter and the name indexes; the pending calls,
     * the destination map, the backend states and the id sets are kept.
     */
    public void reset() {
		this.counter.set(UNSET);
        this.resolvedExitCalls.clear();
		clearNameIndexes();
    }

    public void clearNameIndexes() {
        this.backendsByName.clear();
        this.backendsByAltName.clear();
    }

    /**
     * Returns a copy of backendByExitCall, the calls resolved with a destination.
     */
    public Map<ExitCallInfo, AbstractKeyedEntry> getResolvedExitCallMap() {
        return CollectionUtil.copyMap(backendByExitCall);
    }

    /**
     * Returns a copy of resolvedExitCalls, the calls resolved without a destination.
     */
    public Map<ExitCallInfo, AbstractKeyedEntry> getBackendExitCallMap() {
        return CollectionUtil.copyMap(resolvedExitCalls);
    }

    public Collection<ExitCallInfo> getPendingExitCalls() {
        return pendingExitCalls.keys();
    }

    /**
     * Drops every resolution, in either map, whose backend id is in the set. When at least one is
     * dropped, both name indexes are cleared so that later resolveExitPointName calls rebuild
     * their cached entries from the remaining resolutions.
     */
    protected void removeBackends(Set<Long> backendIdsToRemove) {
        boolean cleared = false;
        for (MapIterator<ExitCallInfo, AbstractKeyedEntry> iter = resolvedExitCalls.keyIterator();
                iter.hasNext();)
        {
            ExitCallInfo key = iter.next();
            AbstractKeyedEntry ident = resolvedExitCalls.get(key);
            if (ident == null) continue;
            if (backendIdsToRemove.contains(ident.getBackendId().getId())) {
                resolvedExitCalls.remove(key);
                cleared = true;
                logger.info(stringTable[0x9] + key);
            }
        }

        for (ExitCallInfo key : backendByExitCall.keySet()) {
            AbstractKeyedEntry ident = backendByExitCall.get(key);
            if (ident == null) continue;
            if (backendIdsToRemove.contains(ident.getBackendId().getId())) {
                backendByExitCall.remove(key);
                cleared = true;
                logger.info(stringTable[0xa] + key);
            }
        }
        if (cleared) {
            clearNameIndexes();
        }
    }

    /**
     * When monitoring is enabled, the filter's resolved name, prefixed from the string table, is
     * the cache key. On a cache miss, a synthetic exit call is fetched or created in the store
     * under the raw name, with a single property and the key as its display name. If that call has
     * a resolved backend, the backend is cached and its key returned; otherwise the call is queued
     * as pending and UNRESOLVED_BACKEND_KEY is returned.
     */
    public String resolveExitPointName(TransactionExitPointType exitPointType, String name) {
        if (config.isEnabled()) {
            String resolvedName = exitPointResolver.resolveName(exitPointType, name);
            String key = stringTable[0x1b] + resolvedName;
            String resolution = null;
            AbstractKeyedEntry ident = getBackendByAltName(key);
            if (ident == null) {
                // The store is keyed by type and raw name, so each name gets one synthetic
                // ExitCallInfo, and the pending map and later resolutions see an equal key.
                ExitCallInfo exitCall = exitCallStore.getExitCall(exitPointType, name);
                if (exitCall == null) {
                    Map<String, String> props = new HashMap<String, String>();
                    props.put(key, stringTable[0x1a]);
                    exitCall = new ExitCallInfo(exitPointType, props);
                    exitCall.setExitPointSubtype(name);
                    exitCall.setDisplayName(key);
                    exitCallStore.putExitCall(exitPointType, name, exitCall);
                }

                ident = getResolvedBackend(exitCall);
                if (ident == null) {
                    registerPendingExitCall(exitCall);
                }
                else {
                    putBackendByAltName(key, ident);
                    resolution = ident.getKey();
                }
            }
            else {
                resolution = ident.getKey();
            }

            return resolution == null ? UNRESOLVED_BACKEND_KEY : resolution;
        }
        // When monitoring is disabled nothing is registered; warnOnce is called and the unresolved
        // key is returned.
        BaseExitCall.warnOnce();
        return UNRESOLVED_BACKEND_KEY;
    }
    
    /**
     * The parameter shadows the field of the same name, so this.resolvedExitCalls refers to the
     * map and the bare name refers to the snapshot.
     */
    public void restoreState(ResolvedExitCalls resolvedExitCalls) {
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[0xe] + resolvedExitCalls + DEFAULT_VALUE);
        }
        ExitCallResolution resolution = resolvedExitCalls.getResolution();
        if (resolution != null) {
            // Fresh maps replace the volatile fields instead of being filled in place. The name
            // indexes are then cleared because their cached entries came from the old resolutions.
            backendByExitCall = new ConcurrentKeyedMap<ExitCallInfo, AbstractKeyedEntry>(
                    resolution.getBackendByExitCall());
            backendStates = new ConcurrentKeyedMap<ComponentId, BackendState>(
                    resolution.getBackendStates());
            backendsByName.clear();
            backendsByAltName.clear();
            Collection<ExitCallInfo> removed = resolution.getRemovedExitCalls();
            for (ExitCallInfo eci : removed) {
                this.resolvedExitCalls.remove(eci);
            }
            // With clear-all, the resolved id set is rebuilt from just the snapshot's removed ids,
            // each moved out of pending. Otherwise, every resolved id not listed as removed is
            // also marked pending and stays in the resolved set.
            if (resolution.isClearAllBackends()) {
                // We need to reset our resolved backend set
                resolvedBackendIds.clear();
                for (Long id : resolution.getRemovedBackendIds()) {
                    moveToResolved(id);
                }
            }
            else {
                for (MapIterator<Long, String> iter1 = resolvedBackendIds.keyIterator();
                    iter1.hasNext();)
                {
                    Long id = iter1.next();
                    if (!resolution.getRemovedBackendIds().contains(id)) {
                        markPendingBackend(id);
                    }
                }
            }
        }
        
        // Drop exit call resolutions that point at the given backends
        removeBackends(resolvedExitCalls.getBackendIds());
    }

    /**
     * Copies the string into a char array. Only a single-character input is changed here, by an
     * XOR with 0x5f; longer inputs are returned unchanged for decodeString.
     */
    private static char[] decodeChars(String encodedString) {
        char[] encodedChars = encodedString.toCharArray();
        if (encodedChars.length == 1) {
            encodedChars[0] = (char)(encodedChars[0] ^ 0x5f);
        }
        return encodedChars;
    }

    /**
     * XORs each character in place with a key that cycles through five values by index mod 5, so
     * index 7 uses 7 % 5 = 2, which is 0x1a. The result is interned, so equal table entries share
     * one String instance.
     */
    private static String decodeString(char[] encodedChars) {
        char[] decodedChars = encodedChars;
        int length = encodedChars.length;
        for (int charIndex = 0; length > charIndex; charIndex++) {
            char keyChar;
            switch (charIndex % 5) {
                case 0:
                    keyChar = (char)0x37;
                    break;
                case 1:
                    keyChar = (char)0x35;
                    break;
                case 2:
                    keyChar = (char)0x1a;
                    break;
                case 3:
                    keyChar = (char)0x30;
                    break;
                default:
                    keyChar = (char)0x5f;
                    break;
            }
            char oldChar = decodedChars[charIndex];
            decodedChars[charIndex] = (char)(oldChar ^ keyChar);
        }
        return new String(decodedChars).intern();
    }

}
