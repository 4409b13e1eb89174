/*
 * Keeps the agent's registry of business transactions and moves each one from local candidate to
 * registered context. Entry points seen locally are held as pending, temporary or identity-keyed
 * candidates. A scheduled cycle sends the pending and identity-keyed candidates, plus any
 * configuration ids still to load, through the fetcher. The returned snapshot assigns controller
 * ids, marks keys as ignored or disabled, and lets reconcileTransactions move matched candidates
 * into the maps keyed by name and type, by id and by identity. Per-id configuration is stored
 * separately and copied onto contexts when they are registered or when updateConfiguration runs.
 * The cycle runs at the active interval and switches to the idle interval after a cycle that
 * discovers nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsCollector;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.BoundedCollection;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.Log4jInfoAdapter;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.bounded.BoundedContainer;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.CapacityException;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BusinessTransactionRegistry extends TransactionRegistryBase implements java.util.Observer {

    /**
     * Assigned in the static block near the end of the class. Static initialisers run in textual
     * order, so the string table below is already filled when that block names the logger.
     */
    private static final Logger LOGGER;

    /**
     * Adapts LOGGER for the fetcher, which receives both loggers in the constructor.
     */
    private static final AgentLogger wrappedLogger;

    /**
     * Candidates that are waiting for a controller id. Each cycle sends them, and
     * reconcileTransactions removes every key the snapshot returns with an id. Its size counts
     * toward the limit in findOrCreateTransaction, and update() can resize it.
     */
    private final BoundedMap<RegistryListener, TransactionContext> pendingTransactions;
    /**
     * Candidates created through forceNamedTransaction. The cycle never sends them. They leave
     * only through promoteTransaction, which moves them into pendingTransactions, or
     * discardTransaction, which drops them.
     */
    private final BoundedMap<RegistryListener, TransactionContext> temporaryTransactions;
    /**
     * Registered contexts keyed by name, entry point type and component id. createOrGetTransaction
     * and removeTransaction lock on this map, so code that changes it together with
     * transactionsById should take the same lock.
     */
    private final BoundedMap<RegistryListener, TransactionContext> transactionsByKey;
    /**
     * The same registered contexts keyed by controller id. Its size is getRegisteredCount(), and
     * two keys in transactionsByKey can point to one entry here.
     */
    private final BoundedMap<Long, TransactionContext> transactionsById;
    /**
     * Used as a set, because every value stored is an empty string. Each cycle that sends
     * candidates rebuilds it from the snapshot, and removeTransaction empties it.
     */
    private final BoundedMap<RegistryListener, String> ignoredTransactionKeys;
    /**
     * Also used as a set with empty-string values. Only markDisabled adds keys and only clearAll
     * empties it, so a disabled key stays excluded until then.
     */
    private final BoundedMap<RegistryListener, String> disabledTransactionKeys;
    /**
     * Identity-keyed candidates, that is keys carrying an exit-point list. This is the only map
     * built with EXCEPTION_IF_BOUND_EXCEEDED. A put past its 500 entries throws, and both identity
     * creators catch that and return an overflow context instead.
     */
    private final BoundedMap<RegistryListener, TransactionContext> boundedTransactions;
    /**
     * Registered identity contexts. Only registerIdentity adds entries, and applyConfiguration
     * scans this map by id.
     */
    private final BoundedMap<TransactionIdentity, TransactionContext> transactionsByIdentity;

    /**
     * Volatile because refreshTransactionIds replaces the whole map instead of changing it. A
     * reader sees either the old map or the new one, never a half-filled one.
     */
    private volatile BoundedMap<RegistryListener, ComponentId> transactionIds;

    /**
     * Configuration per controller id. It is kept apart from the contexts, so a configuration that
     * arrives before its transaction is registered is copied on when the context is created or
     * reconciled.
     */
    private final BoundedMap<Long, BTConfiguration> configurations;
    private final IConfigurationChannel configurationChannel;
    private final TransactionMonitor transactionServices;
    private ScheduledTask scheduledTask;
    private final TransactionReporter transactionReporter;
    private ExitCallRegistry exitCallRegistry;
    private ExitCallManager2 exitCallReporter;
    /**
     * When false, collectAndReport returns before sending anything. It is set only by
     * setRegistrationEnabled.
     */
    private boolean discoveryEnabled = true;
    /**
     * Counts consecutive cycles that discover nothing. It is reset to zero only when a cycle with
     * discoveries ends a back-off.
     */
    private int consecutiveEmptyCycles = 0;
    /**
     * Seconds between cycles while transactions are still being discovered.
     */
    public static final int DEFAULT_ACTIVE_INTERVAL = 10;
    /**
     * Seconds between cycles after back-off, which is 300.
     */
    public static final int DEFAULT_IDLE_INTERVAL = 5 * 60;
    /**
     * Cycles without discoveries but with ignored entries are retried until the count reaches this
     * limit. With the limit at 10, the ninth such cycle still retries and the tenth backs off.
     */
    private static final int RETRY_LIMIT = 10;
    /**
     * Every registered context, filled by createOrGetTransaction, registerIdentity and
     * reconcileTransactions, and capped at 2500 entries.
     */
    private final java.util.Collection<TransactionContext> allTransactions;
    /**
     * Volatile because the setters may run on a thread other than the cycle that reads these
     * values when it reschedules.
     */
    private volatile int activeInterval = DEFAULT_ACTIVE_INTERVAL;
    private volatile int idleInterval = DEFAULT_IDLE_INTERVAL;
    /**
     * True while the task runs at idleInterval. It decides which of the two interval setters
     * reschedules immediately.
     */
    private volatile boolean backedOff;
    /**
     * Sends the candidates and pending configuration ids to the controller. It returns a
     * TransactionSnapshot, or null, in which case the cycle stops.
     */
    private final BusinessTransactionFetcher snapshotBuilder;
    /**
     * Contexts built by createConfiguredTransaction, keyed by component id. applyConfiguration
     * also updates them.
     */
    private final BoundedMap<Long, TransactionContext> configuredTransactions;
    /**
     * FALSE means the configuration for that id still has to be fetched. markConfigPending adds
     * such flags, and collectAndReport turns them TRUE after a non-null snapshot.
     */
    private final BoundedMap<Long, BooleanHolder> configLoadedFlags;

    /**
     * Schedules the cycle first, then builds collaborators and bounded maps, then subscribes to
     * capacity changes.
     */
    public BusinessTransactionRegistry(IConfigurationChannel newConfigSource, TransactionReporter transactionReporter, Scheduler taskScheduler, 
        ExitCallRegistry exitCallRegistry, TransactionMonitor transactionServices) {
        boolean shortCircuit = AgentFlags.shortCircuit;
        this.configurationChannel = newConfigSource;
        this.transactionReporter = transactionReporter;
        // The first run waits activeInterval seconds, 10 by default, and then repeats at that
        // period. CatchingTask receives this registry and LOGGER.
        scheduledTask = taskScheduler.schedule(new CatchingTask(this, LOGGER),
            activeInterval, activeInterval, AgentTimeUnit.SECONDS);
        exitCallReporter = new ExitCallManager2(exitCallRegistry);
        snapshotBuilder = new BusinessTransactionFetcher(exitCallReporter, newConfigSource, LOGGER, BusinessTransactionRegistry.wrappedLogger);
        this.exitCallRegistry = exitCallRegistry;
        // A null argument falls back to the agent-wide monitor. getMaxTransactions reads this
        // field, so it must be assigned before the maps below take their capacity from it.
        this.transactionServices = (transactionServices == null) ?
            TransactionMonitorAgentService.getTransactionMonitor() : transactionServices;

        // The four maps of candidates and registered contexts share the configurable maximum.
        // update() resizes pendingTransactions, transactionsByKey and transactionsById later.
        this.pendingTransactions = new BoundedCache<RegistryListener, TransactionContext>(getMaxTransactions(), __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[49], transactionServices);
        this.temporaryTransactions = new BoundedCache<RegistryListener, TransactionContext>(getMaxTransactions(), __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[50], transactionServices);
        this.transactionsByKey = new BoundedCache<RegistryListener, TransactionContext>(getMaxTransactions(), __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[47], transactionServices);
        this.transactionsById = new BoundedCache<Long, TransactionContext>(getMaxTransactions(), __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[57], transactionServices);
        // These maps have fixed capacities that update() never changes.
        this.ignoredTransactionKeys = new BoundedCache<RegistryListener, String>(2000, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[55], transactionServices);
        this.disabledTransactionKeys = new BoundedCache<RegistryListener, String>(1000, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[56], transactionServices);
        // Without this policy a full map would follow the policy used by the other maps. With it,
        // the identity creators can detect capacity with CapacityException.
        this.boundedTransactions = new BoundedCache<RegistryListener, TransactionContext>(
            500, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[46], transactionServices);
        this.transactionsByIdentity = new BoundedCache<TransactionIdentity, TransactionContext>(2000, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[52], transactionServices);
        // Built through the helper so that refreshTransactionIds makes its replacement with the
        // same capacity and names.
        this.transactionIds = this.createTransactionIdMap(transactionServices);
        this.configurations = new BoundedCache<Long, BTConfiguration>(500, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[51], transactionServices);
        this.allTransactions = new BoundedCollection(2500, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[54], transactionServices);
        this.configuredTransactions = new BoundedCache<Long, TransactionContext>(500, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[53], transactionServices);
        this.configLoadedFlags = new BoundedCache<Long, BooleanHolder>(500, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[48], transactionServices);

        // Called after every map exists, so a capacity event delivered to update() finds all three
        // maps it resizes.
        this.registerObserver();
        if (AgentFlags.mode != 0) {
            AgentFlags.shortCircuit = !shortCircuit;
        }
    }

    /**
     * Shared by the constructor and refreshTransactionIds so that both maps have the same capacity
     * of 500.
     */
    private BoundedCache<RegistryListener, ComponentId> createTransactionIdMap(TransactionMonitor transactionServices) { return new BoundedCache<RegistryListener, ComponentId>(500, __CLINIT_STRINGS__[6], __CLINIT_STRINGS__[7], transactionServices); }

    /**
     * Passing null makes the main constructor use
     * TransactionMonitorAgentService.getTransactionMonitor().
     */
    public BusinessTransactionRegistry(IConfigurationChannel newConfigSource, TransactionReporter statsAggregator, Scheduler taskScheduler, ExitCallRegistry exitCallRegistry) {
        this(newConfigSource, statsAggregator, taskScheduler, exitCallRegistry, null);
    }

    /**
     * Subscribes this registry so that update() receives ConfigurationChangeEvent capacity
     * changes. Subclasses may override the subscription.
     */
    protected void registerObserver() { this.transactionServices.addChangeObserver(this); }

    /**
     * The value is always stored. The task is rescheduled at once only when not backed off.
     * Otherwise the stored value is applied when a cycle with discoveries ends the back-off by
     * calling this method again.
     */
    @Override
    public void setActiveInterval(int intervalSeconds) {
        activeInterval = intervalSeconds;
        if (!backedOff && scheduledTask != null) {
            // cancel(false) lets a cycle that is already running finish before the new schedule
            // takes over.
            scheduledTask.cancel(false);
            scheduledTask =
                AgentConfiguration.getInstance().schedule(new CatchingTask(this, LOGGER),
                    intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
            LOGGER.info(__CLINIT_STRINGS__[45] + intervalSeconds + __CLINIT_STRINGS__[22]);
        }
    }

    /**
     * Mirrors setActiveInterval. When not backed off, the new value waits until the next back-off,
     * which schedules with idleInterval.
     */
    @Override
    public void setIdleInterval(int intervalSeconds) {
        idleInterval = intervalSeconds;
        if (backedOff && scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask =
                AgentConfiguration.getInstance().schedule(new CatchingTask(this, LOGGER),
                    intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
            LOGGER.info(__CLINIT_STRINGS__[24] + intervalSeconds + __CLINIT_STRINGS__[22]);
        }
    }

    /**
     * The argument is passed as cancel's interrupt flag, so the task is cancelled whichever value
     * is given. Nothing in this method schedules a new task.
     */
    public void setSchedulerEnabled(boolean scheduled) {
        scheduledTask.cancel(scheduled);
        AgentConfiguration.getInstance().initialize();
    }

    /**
     * Empties every map and collection and resets the exit call registry. The schedule, the
     * intervals, backedOff and consecutiveEmptyCycles are left as they are.
     */
    @Override
    public void clearAll() {
        transactionsByKey.clear();
        configuredTransactions.clear();
        transactionsById.clear();
        transactionsByIdentity.clear();
        pendingTransactions.clear();
        temporaryTransactions.clear();
        boundedTransactions.clear();
        configurations.clear();
        exitCallRegistry.reset();
        transactionIds.clear();
        configuredTransactions.clear();
        allTransactions.clear();
        ignoredTransactionKeys.clear();
        disabledTransactionKeys.clear();
        configLoadedFlags.clear();
    }

    /**
     * Nothing to start, because the constructor already schedules the cycle.
     */
    @Override
	public void onStartup() {}

    /**
     * Returns the current map. refreshTransactionIds swaps in a new one, so a caller keeping this
     * reference goes on reading the old map.
     */
    @Override
    public BoundedMap<RegistryListener, ComponentId> getTransactionIds() { return transactionIds; }

    /**
     * Returns the live bounded collection, not a copy made here.
     */
    @Override
    public java.util.Collection<TransactionContext> getAllTransactions() { return allTransactions; }

    @Override
    public BoundedMap<TransactionIdentity, TransactionContext> getTransactionsByIdentity() {
        return transactionsByIdentity;
    }

    @Override
    public BoundedMap<Long, TransactionContext> getTransactionsById() { return transactionsById; }

    @Override
    public Collection<TransactionContext> getConfiguredTransactions() { return CollectionUtil.values(configuredTransactions); }

    /**
     * Returns the registered context when there is one. Otherwise it tries to create one only
     * below the limit. For example, with a maximum of 100, 60 registered and 40 pending gives 100,
     * which is not below 100, so null is returned unless the limit is disabled. Even below the
     * limit, createOrGetTransaction returns null unless the controller has already given this key
     * an id.
     */
    @Override
    public TransactionContext findOrCreateTransaction(String segmentName, TransactionEntryPointType entryPointType, DiscoveryNamingConfig ruleDefinitions) {
        RegistryListener tranKey = new RegistryListener(segmentName, entryPointType, configurationChannel.getComponentID());
        TransactionContext transaction = transactionsByKey.get(tranKey);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(__CLINIT_STRINGS__[9] + transaction + __CLINIT_STRINGS__[8] + segmentName
                + " " + entryPointType);
        int totalTransactions = getRegisteredCount() + getPendingCount();
        boolean limitDisabled = TransactionMonitorAgentService.getTransactionMonitor().isLimitDisabled();
        if (transaction == null && (limitDisabled || totalTransactions < getMaxTransactions()))
            transaction = createOrGetTransaction(segmentName, entryPointType, ruleDefinitions, tranKey);
        return transaction;
    }

    /** The transaction registered for this entry point, or null: nothing is created. */
    public TransactionContext findTransaction(String segmentName, TransactionEntryPointType entryPointType) {
        return transactionsByKey.get(new RegistryListener(segmentName, entryPointType, configurationChannel.getComponentID()));
    }

    /**
     * Prefers the id from transactionIds, which reflects the latest controller list. It falls back
     * to the id of a registered context and returns null when neither is known.
     */
    @Override
    public Long getTransactionId(String segmentName, TransactionEntryPointType entryPointType) {
        RegistryListener tranKey = new RegistryListener(segmentName, entryPointType, TransactionMonitorAgentService.getComponentId());
        ComponentId componentId = transactionIds.get(tranKey);
        if (componentId != null)
            return componentId.getValue();

        TransactionContext transaction = transactionsByKey.get(tranKey);
        if (null != transaction)
            return transaction.getId();

        return null;
    }

    /**
     * The whole body runs under the transactionsByKey lock, so two callers cannot both build a
     * context for one key. A context is created only when transactionIds holds an id for the key.
     * Otherwise the method returns the registered context if one exists, or null.
     */
    @Override
    public TransactionContext createOrGetTransaction(String segmentName, TransactionEntryPointType entryPointType, 
                                                     DiscoveryNamingConfig ruleDefinitions, RegistryListener optTranKey) {
        TransactionContext transaction = null;
        RegistryListener tranKey = optTranKey;
        // A null key is rebuilt from the name, the type and the channel's component id.
        if (tranKey == null)
            tranKey = new RegistryListener(segmentName, entryPointType, configurationChannel.getComponentID());
        synchronized (transactionsByKey) {
            ComponentId componentId = transactionIds.get(tranKey);
            if (componentId != null) {
                LOGGER.info(__CLINIT_STRINGS__[44] + componentId + __CLINIT_STRINGS__[8] + segmentName
                    + " " + entryPointType);
                // Recorded whenever the key has an id, even when the context already exists and
                // nothing is created.
                TransactionMonitorAgentService.getTransactionMonitor().getDiscovery().recordTransaction(segmentName, entryPointType, false);
                transaction = transactionsByKey.get(tranKey);
                if (transaction == null) {
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                        AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(__CLINIT_STRINGS__[10], segmentName,
                                entryPointType, false, componentId.getValue()));
                    MatchCriteria businessTransactionRules = new MatchCriteria();
                    businessTransactionRules.setNamingConfig(ruleDefinitions);
                    transaction =
                        new TransactionContext(TransactionMonitorAgentService.getComponentId(),
                            entryPointType, segmentName, businessTransactionRules,
                            KernelServiceLocator.getInstance().createMetricContext(
                                TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName()),
                            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
                    // The controller id goes on both the context and its metrics so that reported
                    // metrics carry the same id.
                    transaction.setId(componentId.getValue());
                    transaction.getMetrics().setId(componentId.getValue());
                    // This configuration may have been stored earlier by updateConfiguration or
                    // the id setters, before any context existed.
                    BTConfiguration configuration = configurations.get(componentId.getValue());
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug(__CLINIT_STRINGS__[42] + configuration);
                    if (configuration != null) {
                        transaction.getMetrics().setSla(configuration.getSla());
                        transaction.getMetrics().setRequestThresholds(configuration.getRequestThresholds());
                        transaction.getMetrics().setStallConfig(
                            configuration.getRequestThresholds().getStallConfig());
                        transaction.setDataGathererConfigIds(configuration.getDataGathererIds());
                        transaction.setConfigIds(configuration.getAsyncTransactionConfigIds());
                    }
                    // The code treats a non-null return from putIfAbsent as the context already
                    // stored and adopts it. Inserting by id first means a context registered under
                    // another key is shared rather than duplicated.
                    TransactionContext insertedTransaction =
                        transactionsById.putIfAbsent(componentId.getValue(), transaction);
                    if (insertedTransaction != null)
                        transaction = insertedTransaction;
                    insertedTransaction = transactionsByKey.putIfAbsent(tranKey, transaction);
                    if (insertedTransaction != null)
                        transaction = insertedTransaction;
                    allTransactions.add(transaction);
                    // Refreshes the kernel services after the new context has been added to the
                    // registry.
                    KernelServiceLocator.getInstance().refresh();
                }
            }
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(__CLINIT_STRINGS__[43] + transaction + __CLINIT_STRINGS__[8]
                    + segmentName + " " + entryPointType);
            return transaction;
        }
    }

    /**
     * Lookup only, using the same TransactionIdentity key, built from the component id and the
     * exit points, that registerIdentity stores.
     */
    @Override
    public TransactionContext findByIdentity(long componentId, List<ExitPointEntry> identities) {
        return transactionsByIdentity.get(new TransactionIdentity(componentId, identities));
    }

    @Override
    public TransactionContext getTransactionById(Long transactionId) { return transactionsById.get(transactionId); }

    /**
     * Unregisters by key, resets the metrics of the removed context and drops its id mapping even
     * when no context was registered.
     */
    @Override
    public void removeTransaction(String segmentName, TransactionEntryPointType entryPointType) {
        RegistryListener tranKey = new RegistryListener(segmentName, entryPointType, configurationChannel.getComponentID());
        TransactionContext transaction = transactionsByKey.get(tranKey);
        synchronized (transactionsByKey) {
            if (transaction != null) {
                LOGGER.info(__CLINIT_STRINGS__[59] + tranKey + "");
                transactionsByKey.remove(tranKey);
                transactionsById.remove(transaction.getId());
                allTransactions.remove(transaction);
                transaction.getMetrics().reset();
            }
            transactionIds.remove(tranKey);
        }
        // Empties the whole ignored set, not just this key. The set is filled again from the next
        // snapshot that carries ignored entries.
        ignoredTransactionKeys.clear();
    }

    /**
     * Candidates from this path go into pendingTransactions and are sent in the next cycle.
     */
    @Override
    public TransactionContext discoverNamedTransaction(String segmentName, DiscoveryNamingConfig ruleDefinitions,
                                                       TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, 
                                                       TransactionMetricsCollector metricsCollector, long componentId) {
        return resolveNamedTransaction(false, segmentName, ruleDefinitions, entryPointType, transactionType, metricsCollector, componentId);
    }

    /**
     * Candidates from this path go into temporaryTransactions until they are promoted or
     * discarded.
     */
    @Override
    public TransactionContext forceNamedTransaction(String segmentName, DiscoveryNamingConfig ruleDefinitions, 
                                                    TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, 
                                                    TransactionMetricsCollector metricsCollector, long componentId) {
        return resolveNamedTransaction(true, segmentName, ruleDefinitions, entryPointType, transactionType, metricsCollector, componentId);
    }

    /**
     * An empty name returns null. A key that is ignored or disabled gets a collector entry point
     * instead of a registry context. Any other key gets a candidate from the map chosen by
     * isTemporary.
     */
    private TransactionContext resolveNamedTransaction(boolean isTemporary, String segmentName, DiscoveryNamingConfig ruleDefinitions, 
                                                       TransactionEntryPointType entryPointType, BusinessTransactionType transactionType, 
                                                       TransactionMetricsCollector metricsCollector, long componentId) {
        if (StringUtils.isEmpty(segmentName)) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(__CLINIT_STRINGS__[11] + ruleDefinitions + __CLINIT_STRINGS__[12] + entryPointType, new Exception());
            return null;
        }
        MatchCriteria businessTransactionRules = new MatchCriteria();
        businessTransactionRules.setNamingConfig(ruleDefinitions);
        RegistryListener tranKey = new RegistryListener(segmentName, entryPointType, componentId);
        if (isExcluded(tranKey))
            return metricsCollector.getOrCreateEntryPoint(segmentName, transactionType, isTemporary);
        return getOrCreateCandidate(isTemporary, tranKey, businessTransactionRules, entryPointType, segmentName, componentId);
    }

    /**
     * Looks up the key in the chosen candidate map and creates a context under that map's lock
     * when it is missing. The new context carries the given component id but no controller id
     * until reconciliation sets one.
     */
    private TransactionContext getOrCreateCandidate(boolean isTemporary, RegistryListener tranKey, MatchCriteria businessTransactionRules, TransactionEntryPointType entryPointType, String segmentName, long componentId) {
        TransactionContext transaction;
        BoundedMap<RegistryListener, TransactionContext> transactionRegistry;
        transactionRegistry =
                (isTemporary) ? temporaryTransactions : pendingTransactions;
        transaction = transactionRegistry.get(tranKey);
        if (transaction == null) {
            synchronized (transactionRegistry) {
                transaction =
                    new TransactionContext(componentId, entryPointType, segmentName,
                        businessTransactionRules,
                        KernelServiceLocator.getInstance().createMetricContext(
                            TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName()),
                        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
                transactionRegistry.put(tranKey, transaction);
                if (AgentDebugEventSender.hasTransactionEventListeners)
                    AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(__CLINIT_STRINGS__[10], segmentName,
                            entryPointType, false));
            }
        }
        return transaction;
    }

    @Override
    public void promoteTransaction(RegistryListener tranKey) { moveTemporaryTransaction(tranKey, true); }

    @Override
    public void discardTransaction(RegistryListener tranKey) { moveTemporaryTransaction(tranKey, false); }

    /**
     * Removes the candidate under the temporaryTransactions lock and only then takes the
     * pendingTransactions lock, so the two locks are never held together. A missing key does
     * nothing, and discarding only removes.
     */
    private void moveTemporaryTransaction(RegistryListener tranKey, boolean promote) {
        TransactionContext transaction;
        synchronized (temporaryTransactions) {
            transaction = temporaryTransactions.get(tranKey);
            if (transaction != null)
                temporaryTransactions.remove(tranKey);
        }
        if (promote && transaction != null) {
            synchronized (pendingTransactions) {
                pendingTransactions.put(tranKey, transaction);
            }
        }
    }

    /**
     * Unlike the named variant, the match rule is a CustomMatchPointDefinition on the segment name
     * rather than a naming configuration. Creation is checked again inside the lock, so concurrent
     * callers share one pending context.
     */
    @Override
    public TransactionContext findOrCreateCustomTransaction(String segmentName, TransactionEntryPointType entryPointType, 
            BusinessTransactionType transactionType, TransactionMetricsCollector metricsCollector, long componentId) {
        if (StringUtils.isEmpty(segmentName)) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(__CLINIT_STRINGS__[13], new Exception());
            return null;
        }
        MatchCriteria businessTransactionRules = new MatchCriteria();
        businessTransactionRules.setMatchRule(new CustomMatchPointDefinition(segmentName));
        RegistryListener tranKey = new RegistryListener(segmentName, entryPointType, componentId);
        // Excluded keys get a non-temporary collector entry point, matching the pending map used
        // below.
        if (isExcluded(tranKey))
            return metricsCollector.getOrCreateEntryPoint(segmentName, transactionType, false);
        TransactionContext transaction = pendingTransactions.get(tranKey);
        if (transaction == null) {
            synchronized (pendingTransactions) {
                transaction = pendingTransactions.get(tranKey);
                if (transaction == null) {
                    transaction =
                        new TransactionContext(componentId, entryPointType, segmentName, businessTransactionRules,
                            KernelServiceLocator.getInstance().createMetricContext(
                                TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName()),
                            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
                    pendingTransactions.put(tranKey, transaction);
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                        AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(__CLINIT_STRINGS__[10], segmentName,
                                entryPointType, false));
                }
            }
        }
        return transaction;
    }

    /**
     * A key whose name equals string-table entry 2 is never excluded. Any other key listed as
     * ignored or disabled returns true. The debug-level and flag checks only choose which messages
     * are logged, because every excluded path ends by returning true.
     */
    protected boolean isExcluded(RegistryListener tranKey) {
        if (!tranKey.getName().equals(__CLINIT_STRINGS__[2])) {
            boolean ignored = ignoredTransactionKeys.containsKey(tranKey);
            if (ignored || disabledTransactionKeys.containsKey(tranKey)) {
                if (LOGGER.isDebugEnabled()) {
                    if (ignored) {
                        LOGGER.debug(__CLINIT_STRINGS__[3] + tranKey.getName() + "" +
                            tranKey.getType() + __CLINIT_STRINGS__[1]);
                        if (!AgentFlags.shortCircuit)
                            return true;
                    }
                    LOGGER.debug(__CLINIT_STRINGS__[0] + tranKey.getName() + "" +
                        tranKey.getType() + __CLINIT_STRINGS__[1]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keys here include the exit-point identities and live in boundedTransactions. When that map
     * is full, a fresh overflow context is returned and is not stored. Any RuntimeException whose
     * cause is not a CapacityException is rethrown.
     */
    @Override
    public TransactionContext findOrCreateByIdentity(String name, TransactionEntryPointType type, long componentId, 
                                                     List<ExitPointEntry> identities) {
        TransactionContext transaction;
        if (StringUtils.isEmpty(name)) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(__CLINIT_STRINGS__[13], new Exception());
            return null;
        }
        MatchCriteria businessTransactionRules = new MatchCriteria();
        businessTransactionRules.setMatchRule(new CustomMatchPointDefinition(name));
        RegistryListener tranKey = new RegistryListener(name, type, componentId, identities);
        transaction = boundedTransactions.get(tranKey);
        if (transaction == null) {
            synchronized (boundedTransactions) {
                transaction = boundedTransactions.get(tranKey);
                if (transaction == null) {
                    transaction =
                        new TransactionContext(componentId, type, name, businessTransactionRules,
                            KernelServiceLocator.getInstance().createMetricContext(
                                TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName()),
                            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
                    try {
                        boundedTransactions.put(tranKey, transaction);
                    } catch (RuntimeException e) {
                        if (e.getCause() instanceof CapacityException) {
                            TransactionContext overflow =
                                transactionServices.getTransactionRegistry().createOverflow(name, null, false);

                            overflow.setOverflow(true);
                            return overflow;
                        } else {
                            throw e;
                        }
                    }
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                        AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(__CLINIT_STRINGS__[14], name,
                                type, false));
                }

                return transaction;
            }
        }
        return transaction;
    }

    /**
     * Same flow as findOrCreateByIdentity, except that the match rule takes the discovery naming
     * configuration instead of a custom match point.
     */
    @Override
    public TransactionContext discoverByIdentity(String name, DiscoveryNamingConfig ruleDefinitions, TransactionEntryPointType entryPointType, long componentId, List<ExitPointEntry> identities) {
        TransactionContext transaction;
        if (StringUtils.isEmpty(name)) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(__CLINIT_STRINGS__[11] + ruleDefinitions + __CLINIT_STRINGS__[12] + entryPointType, new Exception());
            return null;
        }
        MatchCriteria businessTransactionRules = new MatchCriteria();
        businessTransactionRules.setNamingConfig(ruleDefinitions);
        RegistryListener tranKey = new RegistryListener(name, entryPointType, componentId, identities);
        transaction = boundedTransactions.get(tranKey);
        if (transaction == null) {
            synchronized (boundedTransactions) {
                transaction = boundedTransactions.get(tranKey);
                if (transaction == null) {
                    transaction =
                        new TransactionContext(componentId, entryPointType, name, businessTransactionRules,
                            KernelServiceLocator.getInstance().createMetricContext(
                                TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName()),
                            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
                    try {
                        boundedTransactions.put(tranKey, transaction);
                    } catch (RuntimeException e) {
                        if (e.getCause() instanceof CapacityException) {
                            TransactionContext overflow =
                                transactionServices.getTransactionRegistry().createOverflow(name, null, false);

                            overflow.setOverflow(true);
                            return overflow;
                        } else {
                            throw e;
                        }
                    }
                    if (AgentDebugEventSender.hasTransactionEventListeners)
                        AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(__CLINIT_STRINGS__[14], name,
                                entryPointType, false));
                }

                return transaction;
            }
        }
        return transaction;
    }

    /**
     * Returns the given context only when this call stored it. It returns null when the identity
     * was already present, so callers can tell they lost and read the stored one.
     * applyConfiguration scans transactionsByIdentity, so it must run after the put for the stored
     * configuration to reach this context.
     */
    private TransactionContext registerIdentity(TransactionContext transaction, TransactionIdentity tranKey) {
        synchronized (transactionsByIdentity) {
            if (transactionsByIdentity.get(tranKey) == null) {
                transactionsByIdentity.put(tranKey, transaction);
                if (AgentDebugEventSender.hasTransactionEventListeners)
                    AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(__CLINIT_STRINGS__[14], transaction.getName(),
                            transaction.getEntryPointType(), false, transaction.getId()));
                allTransactions.add(transaction);
                long transactionId = transaction.getId();
                BTConfiguration configuration = configurations.get(transactionId);
                if (configuration != null) {
                    applyConfiguration(transactionId, configuration);
                    // Both paths return the same context. The flag only decides whether the debug
                    // line below runs.
                    if (!AgentFlags.shortCircuit) return transaction;
                }
                if (LOGGER.isDebugEnabled()) LOGGER.debug(__CLINIT_STRINGS__[15] + transactionId);
                return transaction;
            }
        }
        return null;
    }

    /**
     * Builds an unsaved context when the identity is unknown and lets registerIdentity decide
     * which context is stored. Only the call that stores it attaches the exit points and registers
     * it with the reporter. Every other caller gets the stored context.
     */
    @Override
    public TransactionContext getOrCreateIdentity(long componentId, List<ExitPointEntry> identities) {
        TransactionIdentity identity = new TransactionIdentity(componentId, identities);
        TransactionContext transaction = transactionsByIdentity.get(identity);
        if (transaction == null)
            transaction =
                new TransactionContext(componentId, KernelServiceLocator.getInstance().createMetricContext(TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName(), componentId), TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
        TransactionContext newTransaction = registerIdentity(transaction, identity);
        if (newTransaction != null) {
            newTransaction.setExitPoints(identities);
            newTransaction.getMetrics().setIdentities(identities);
            TransactionMonitorAgentService.getTransactionMonitor().getReporter().registerNewTransaction(newTransaction);
            return newTransaction;
        }
        return transactionsByIdentity.get(identity);
    }

    @Override
    public TransactionContext getConfiguredTransaction(long componentId) { return configuredTransactions.get(componentId); }

    /**
     * Double-checked creation under the configuredTransactions lock. Only SLA, thresholds and
     * stall configuration are copied here. The metrics are initialised before the put, so no other
     * thread sees an uninitialised context.
     */
    @Override
    public TransactionContext createConfiguredTransaction(long componentId) {
        if (!configuredTransactions.containsKey(componentId)) {
            TransactionContext transaction;
            synchronized (configuredTransactions) {
                if (configuredTransactions.containsKey(componentId)) return getConfiguredTransaction(componentId);
                transaction = new TransactionContext(componentId, KernelServiceLocator.getInstance().createMetricContext(TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName(), componentId), TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
                BTConfiguration configuration = configurations.get(componentId);
                if (configuration != null) {
                    transaction.getMetrics().setSla(configuration.getSla());
                    transaction.getMetrics().setRequestThresholds(configuration.getRequestThresholds());
                    transaction.getMetrics().setStallConfig(configuration.getRequestThresholds().getStallConfig());
                }
                transaction.getMetrics().initialize();
                configuredTransactions.put(componentId, transaction);
            }
            return transaction;
        }
        return getConfiguredTransaction(componentId);
    }

    /**
     * A flag that is already present, including one already set to TRUE, is left alone, so loaded
     * configuration is not fetched again.
     */
    @Override
    public void markConfigPending(long componentId) { if (!configLoadedFlags.containsKey(componentId)) configLoadedFlags.putIfAbsent(componentId, new BooleanHolder(Boolean.FALSE)); }

    @Override
    public ExitCallRegistry getExitCallRegistry() { return exitCallRegistry; }

    @Override
    public ExitCallManager2 getExitCallReporter() { return exitCallReporter; }

    /**
     * Creates the per-id configuration if needed and stores the stall configuration inside the
     * given thresholds object. It then pushes the values to matching identity and configured
     * contexts. Contexts reached only through transactionsByKey pick up configuration when they
     * are created or reconciled.
     */
    @Override
    public void updateConfiguration(Long componentId, SLA newSLAConfig, BTRequestThresholds thresholds, 
                                    StallConfiguration stallConfig, long[] asyncIds) {
        BTConfiguration configuration = configurations.get(componentId);
        if (configuration == null) {
            configuration = new BTConfiguration();
            configurations.put(componentId, configuration);
        }
        configuration.setSla(newSLAConfig);
        thresholds.setStallConfig(stallConfig);
        configuration.setRequestThresholds(thresholds);
        configuration.setAsyncTransactionConfigIds(asyncIds);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(__CLINIT_STRINGS__[58] + componentId);
        applyConfiguration(componentId, configuration);
    }

    /**
     * Stored only. It reaches contexts when they are next created, reconciled or updated through
     * updateConfiguration.
     */
    @Override
    public void setDataGathererIds(Long componentId, long[] dataGathererIds) {
        BTConfiguration configuration = configurations.get(componentId);
        if (configuration == null) {
            configuration = new BTConfiguration();
            configurations.put(componentId, configuration);
        }
        configuration.setDataGathererIds(dataGathererIds);
    }

    /**
     * Stored only, the same way as setDataGathererIds.
     */
    @Override
    public void setAsyncTransactionConfigIds(Long businessTransactionId, long[] ids) {
        BTConfiguration configuration = configurations.get(businessTransactionId);
        if (configuration == null) {
            configuration = new BTConfiguration();
            configurations.put(businessTransactionId, configuration);
        }
        configuration.setAsyncTransactionConfigIds(ids);
    }

    /**
     * Catches every Throwable so that no failure of a cycle propagates to the scheduler, and the
     * periodic runs continue.
     */
    @Override
    public void runCycle() {
        try {
            collectAndReport();
        } catch (Throwable t) {
            LOGGER.warn(__CLINIT_STRINGS__[23], t);
        }
    }

    /**
     * Synchronized so that a cycle starting after a reschedule cannot overlap one still running.
     * When AgentFlags.shortCircuit is set at the start, each loop below stops after its first
     * element.
     */
    private synchronized void collectAndReport() {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        if (!configurationChannel.isInitializedAndAgentEnabled()) {
            LOGGER.debug(__CLINIT_STRINGS__[20]);
            return;
        }
        if (!discoveryEnabled) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug(__CLINIT_STRINGS__[18]);
            return;
        }
        // Only pending and identity-keyed candidates are sent. Temporary candidates wait for
        // promotion first.
        List<BusinessTransaction> transactionIdentities = new ArrayList<BusinessTransaction>();
        MapIterator it = pendingTransactions.values();
        while (it.hasNext()) {
            transactionIdentities.add(((TransactionContext) it.next()).toBusinessTransaction());
            if (stopAtFirstIteration) break;
        }
        it = boundedTransactions.values();
        while (it.hasNext()) {
            transactionIdentities.add(((TransactionContext) it.next()).toBusinessTransaction());
            if (stopAtFirstIteration) break;
        }
        long[] configIdList = collectPendingConfigIds();
        // Skips the remote call when there are no candidates, no pending exit calls or backend
        // ids, and no configuration to load.
        if (transactionIdentities.size() == 0 && (!exitCallRegistry.hasPendingCalls()) && (
                exitCallRegistry.getPendingBackendIds().size() == 0) && (configIdList.length == 0)) {
            if (LOGGER.isTraceEnabled())
                LOGGER.trace(__CLINIT_STRINGS__[17]);
            return;
        }
        try {
            TransactionSnapshot snapshot = snapshotBuilder.fetch(
                transactionIdentities, configIdList);
            // Returning here leaves the configuration flags FALSE, so the same ids are requested
            // again next cycle.
            if (snapshot == null) {
                return;
            }
            for (long configurationId : configIdList) {
                configLoadedFlags.put(configurationId, new BooleanHolder(Boolean.TRUE));
                if (stopAtFirstIteration) break;
            }
            // The transaction part of the snapshot is handled only when candidates were sent.
            // Exit-call updates below are processed for every non-null snapshot.
            if (!transactionIdentities.isEmpty()) {
                Collection<BusinessTransaction> toIgnore = snapshot.getIgnored();
                // An empty or missing ignored list means nothing is ignored any more. A non-empty
                // list replaces the whole set.
                if (toIgnore == null || toIgnore.size() <= 0) {
                    ignoredTransactionKeys.clear();
                } else {
                    setIgnoredTransactions(toIgnore);
                    if (stopAtFirstIteration)
                        ignoredTransactionKeys.clear();
                }
                if ((toIgnore = snapshot.getDisabled()) != null && toIgnore.size() > 0)
                    markDisabled(toIgnore);
                Collection<String> localKeys;
                Collection<BusinessTransaction> discoveredTransactions = snapshot.getDiscovered();
                if (discoveredTransactions != null && discoveredTransactions.size() > 0) {
                    // The discovered map keeps only entries with an id above zero. The processing
                    // map keeps every candidate sent, so reconcileTransactions can tell a key the
                    // controller has not named yet from one that was not sent.
                    Map<RegistryListener, TransactionContext> discovered =
                        buildTransactionMap(discoveredTransactions, false);
                    Map<RegistryListener, TransactionContext> processing =
                        buildTransactionMap(transactionIdentities, true);
                    localKeys = reconcileTransactions(discovered, processing);
                    TransactionMonitorAgentService.getTransactionReporter().reportTransactions(localKeys);
                    if (backedOff) {
                        // backedOff must be cleared before setActiveInterval, because that setter
                        // reschedules only when not backed off.
                        backedOff = false;
                        consecutiveEmptyCycles = 0;
                        setActiveInterval(activeInterval);
                    }
                } else {
                    // For example, after 3 empty cycles with ignored entries present the cycle
                    // retries at the active rate. At 10 empty cycles, or at once when nothing was
                    // ignored, it switches to idleInterval. The backedOff check makes the switch
                    // happen only once.
                    consecutiveEmptyCycles++;
                    boolean ignoreHit = snapshot.getIgnored() != null && snapshot.getIgnored().size() > 0;
                    // While ignored transactions keep arriving, retry a few cycles before backing off
                    boolean retryPending = consecutiveEmptyCycles < RETRY_LIMIT && ignoreHit;
                    if (retryPending)
                        LOGGER.info(__CLINIT_STRINGS__[16]);
                    if ((!retryPending || stopAtFirstIteration) && !backedOff) {
                        scheduledTask.cancel(false);
                        LOGGER.info(__CLINIT_STRINGS__[19] + idleInterval
                            + __CLINIT_STRINGS__[22]);
                        scheduledTask =
                            AgentConfiguration.getInstance().schedule(
                                new CatchingTask(this, LOGGER), idleInterval, idleInterval,
                                AgentTimeUnit.SECONDS);
                        backedOff = true;
                    }
                }
                // Runs after every cycle that sent candidates, whether or not anything was
                // discovered.
                KernelServiceLocator.getInstance().refresh();
            }
            exitCallReporter.processExitCallUpdate(snapshot);
        } catch (Exception e) {
            LOGGER.warn(__CLINIT_STRINGS__[21], e);
        }
    }

    /**
     * Disabled keys are excluded from then on and removed from both candidate maps. Contexts that
     * are already registered are left in place.
     */
    private void markDisabled(Collection<BusinessTransaction> toIgnore) {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        for (BusinessTransaction transaction : toIgnore) {
            LOGGER.info(__CLINIT_STRINGS__[25] + transaction.getInternalName() + " " +
                    transaction.getEntryPointType());
            RegistryListener tranKey = new RegistryListener(transaction.getInternalName(),
                transaction.getEntryPointType(), transaction.getComponentId());
            disabledTransactionKeys.put(tranKey, "");
            pendingTransactions.remove(tranKey);
            boundedTransactions.remove(tranKey);
            if (stopAtFirstIteration)
                break;
        }
    }

    @Override
    public Collection<RegistryListener> getDisabledTransactionKeys() { return disabledTransactionKeys.keySet(); }

    /**
     * Replaces the whole set with the snapshot's ignored keys, each built from the internal name,
     * the entry point type and the component id.
     */
    protected void setIgnoredTransactions(Collection<BusinessTransaction> toIgnore) {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        ignoredTransactionKeys.clear();
        for (BusinessTransaction transaction : toIgnore) {
            LOGGER.info(__CLINIT_STRINGS__[26] + transaction.getInternalName() + " " +
                    transaction.getEntryPointType());
            RegistryListener toIgnoreKey =
                new RegistryListener(transaction.getInternalName(),
                    transaction.getEntryPointType(), transaction.getComponentId());
            ignoredTransactionKeys.put(toIgnoreKey, "");
            if (stopAtFirstIteration)
                break;
        }
    }

    /**
     * Returns the ids whose flag is still FALSE, or an empty array, never null. For example, flags
     * {5: TRUE, 7: FALSE} give [7].
     */
    private long[] collectPendingConfigIds() {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        List<Long> pendingIds = null;
        MapIterator it = configLoadedFlags.keys();
        while (it.hasNext()) {
            Long configId = (Long) it.next();
            if (!configLoadedFlags.get(configId).get()) {
                if (pendingIds == null)
                    pendingIds = new ArrayList<Long>();
                pendingIds.add(configId);
            }
            if (stopAtFirstIteration) break;
        }
        if (pendingIds != null)
            return CollectionUtil.toLongArray(pendingIds);
        return new long[0];
    }

    /**
     * Builds the controller's id list for this component. Entries for other components are
     * skipped, and entries with an id of zero or less are logged and left out. The new map is
     * published with a single volatile write, so keys missing from the list lose their id mapping.
     */
    @Override
    public void refreshTransactionIds(Collection<BusinessTransaction> configuredTransactions) {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        Map<RegistryListener, ComponentId> replacementIds =
            new HashMap<RegistryListener, ComponentId>();
        for (BusinessTransaction transaction : configuredTransactions) {
            if (transaction.getComponentId() != configurationChannel.getComponentID()) {
                if (stopAtFirstIteration)
                    break;
                continue;
            }
            RegistryListener tranKey = new RegistryListener(transaction.getInternalName(),
                transaction.getEntryPointType(), transaction.getComponentId());
            if (transaction.getId() > 0L) {
                replacementIds.put(tranKey, new ComponentId(transaction.getId()));
                if (!stopAtFirstIteration)
                    continue;
            }
            LOGGER.warn(__CLINIT_STRINGS__[60]
                + transaction.getInternalName() + __CLINIT_STRINGS__[62] +
                transaction.getId() + "");
            if (stopAtFirstIteration)
                break;
        }
        // Filled completely before the assignment, so concurrent lookups never see a partial map.
        BoundedCache<RegistryListener, ComponentId> newTransactionIds =
            createTransactionIdMap(transactionServices);
        newTransactionIds.putAll(replacementIds);
        transactionIds = newTransactionIds;
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(__CLINIT_STRINGS__[61] + transactionIds);
    }

    /**
     * The parameter allTransactions hides the field of the same name, which is why the field is
     * written as this.allTransactions below. Pending keys that are not in the discovered map stay
     * pending for the next cycle. The log message depends on whether the key was sent this cycle.
     */
    private List<String> reconcileTransactions(Map<RegistryListener, TransactionContext> allTransactions, 
                                               Map<RegistryListener, TransactionContext> processingTransactions) {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        List<String> reportTransactions = new ArrayList<String>();
        MapIterator tranKeyIterator = pendingTransactions.keys();
        while (tranKeyIterator.hasNext()) {
            RegistryListener tranKey = (RegistryListener) tranKeyIterator.next();
            TransactionContext transaction = allTransactions.get(tranKey);
            if (transaction == null) {
                if (AgentDebugEventSender.hasTransactionEventListeners)
                    AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(__CLINIT_STRINGS__[38], tranKey.getName(),
                            tranKey.getType(), false));
                TransactionContext processingTransaction = processingTransactions.get(tranKey);
                if (processingTransaction == null) {
                    LOGGER.debug(__CLINIT_STRINGS__[35] + tranKey +
                        __CLINIT_STRINGS__[37]);
                    if (!stopAtFirstIteration)
                        continue;
                }
                LOGGER.info(__CLINIT_STRINGS__[35] + tranKey +
                    __CLINIT_STRINGS__[28]);
                if (!stopAtFirstIteration)
                    continue;
            }
            if (AgentDebugEventSender.hasTransactionEventListeners)
                AgentDebugEventSender.getInstance().onEvent(
                    new AgentDebugTransactionEvent(__CLINIT_STRINGS__[30], transaction.getName(),
                        transaction.getEntryPointType(), false, transaction.getId()));
            // The pending context takes the controller id and its name is added to the names
            // returned for reporting.
            TransactionContext pendingTransaction = pendingTransactions.get(tranKey);
            long transactionId = transaction.getId();
            pendingTransaction.setId(transactionId);
            LOGGER.info(__CLINIT_STRINGS__[27] + pendingTransaction.getName() +
                __CLINIT_STRINGS__[36] + transactionId + "");
            reportTransactions.add(pendingTransaction.getName());
            pendingTransactions.remove(tranKey);
            TransactionContext existingTransaction = transactionsById.get(transactionId);
            // When the id is already registered, the key is mapped to the existing context, so two
            // keys share one context and the pending one is dropped.
            if (existingTransaction != null) {
                transactionsByKey.put(tranKey, existingTransaction);
                LOGGER.info(tranKey + __CLINIT_STRINGS__[31] + existingTransaction);
                if (!stopAtFirstIteration) continue;
            }
            // A new registration goes into the key map, the id map and allTransactions, and the
            // stored configuration for that id is copied onto it.
            transactionsByKey.put(tranKey, pendingTransaction);
            transactionsById.put(transactionId, pendingTransaction);
            this.allTransactions.add(pendingTransaction);
            pendingTransaction.getMetrics().setId(transactionId);
            BTConfiguration configuration = configurations.get(transactionId);
            if (configuration != null) {
            pendingTransaction.getMetrics().setSla(configuration.getSla());
            pendingTransaction.getMetrics().setRequestThresholds(configuration.getRequestThresholds());
            pendingTransaction.getMetrics().setStallConfig(configuration.getRequestThresholds().getStallConfig());
            pendingTransaction.setDataGathererConfigIds(configuration.getDataGathererIds());
            pendingTransaction.setConfigIds(configuration.getAsyncTransactionConfigIds());
            }
            if (stopAtFirstIteration)
                break;
        }
        // Identity candidates matched by the controller take its id, leave boundedTransactions and
        // are registered by identity. Unmatched candidates stay for the next cycle.
        tranKeyIterator = boundedTransactions.keys();
        while (tranKeyIterator.hasNext()) {
            RegistryListener trsnKey = (RegistryListener) tranKeyIterator.next();
            TransactionContext transaction = allTransactions.get(trsnKey);
            if (transaction == null) {
                if (AgentDebugEventSender.hasTransactionEventListeners)
                    AgentDebugEventSender.getInstance().onEvent(
                        new AgentDebugTransactionEvent(__CLINIT_STRINGS__[38], trsnKey.getName(),
                            trsnKey.getType(), false));
                LOGGER.info(__CLINIT_STRINGS__[39] + trsnKey + __CLINIT_STRINGS__[29]);
                if (!stopAtFirstIteration)
                    continue;
            }
            if (AgentDebugEventSender.hasTransactionEventListeners)
                AgentDebugEventSender.getInstance().onEvent(
                    new AgentDebugTransactionEvent(__CLINIT_STRINGS__[30], transaction.getName(),
                        transaction.getEntryPointType(), false, transaction.getId()));
            TransactionContext boundedTransaction = boundedTransactions.get(trsnKey);
            long transactionId = transaction.getId();
            boundedTransaction.setId(transactionId);
            boundedTransactions.remove(trsnKey);
            TransactionIdentity identity = new TransactionIdentity(transactionId, trsnKey.getIdentities());
            // registerIdentity can still return null if another thread stored this identity in
            // between. The log message differs in that case.
            if (transactionsByIdentity.get(identity) == null) {
                TransactionContext newTransaction = registerIdentity(boundedTransaction, identity);
                if (newTransaction != null) {
                    LOGGER.info(__CLINIT_STRINGS__[41] + boundedTransaction.getName() +
                        __CLINIT_STRINGS__[32]);
                    newTransaction.getMetrics().setId(boundedTransaction.getId());
                    if (!stopAtFirstIteration) continue;
                }
                LOGGER.info(__CLINIT_STRINGS__[40] + boundedTransaction.getName() +
                    __CLINIT_STRINGS__[34]);
                if (!stopAtFirstIteration) continue;
            }
            LOGGER.info(__CLINIT_STRINGS__[40] + boundedTransaction.getName() +
                __CLINIT_STRINGS__[33]);
            if (stopAtFirstIteration)
                break;
        }
        return reportTransactions;
    }

    /**
     * With getAll the map keeps every entry. Otherwise entries with an id of zero or less are
     * logged as errors and left out. For example, ids 12 and 0 give a map holding only the first.
     * The contexts built here are used only for lookups and ids.
     */
    private Map<RegistryListener, TransactionContext> buildTransactionMap(
        Collection<BusinessTransaction> discoveredTransactions, boolean getAll) {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        Map<RegistryListener, TransactionContext> discoveredMap = CollectionUtil.createMap();
        for (BusinessTransaction discoveredTransaction : discoveredTransactions) {
            if (getAll || discoveredTransaction.getId() > 0L) {
                discoveredMap.put(
                    new RegistryListener(discoveredTransaction.getInternalName(),
                        discoveredTransaction.getEntryPointType(), discoveredTransaction.getComponentId()),
                        TransactionContext.fromBusinessTransaction(discoveredTransaction,
                            KernelServiceLocator.getInstance().createMetricContext(TransactionMonitorAgentService.getTransactionMonitor().getAgentInfo().getAgentName(), discoveredTransaction.getId())));
                if (!stopAtFirstIteration)
                    continue;
            }
            LOGGER.error(__CLINIT_STRINGS__[5] + discoveredTransaction.getId() + " " +
                    discoveredTransaction.getInternalName() + " " +
                    discoveredTransaction.getEntryPointType());
            if (stopAtFirstIteration)
                break;
        }
        return discoveredMap;
    }

    /**
     * Counts candidates still waiting for an id, which findOrCreateTransaction adds to the
     * registered count.
     */
    @Override
    public int getPendingCount() { return pendingTransactions.size(); }

    /**
     * Counts contexts by id, so two keys sharing one context count once.
     */
    @Override
    public int getRegisteredCount() { return transactionsById.size(); }

    /**
     * Scans every identity and configured context for the id, so the cost grows with the size of
     * both maps. Only identity contexts also receive the async configuration ids.
     */
    @Override
    public void applyConfiguration(long id, BTConfiguration configuration) {
        boolean stopAtFirstIteration = AgentFlags.shortCircuit;
        MapIterator it = transactionsByIdentity.values();
        while (it.hasNext()) {
            TransactionContext transaction = (TransactionContext) it.next();
            if (transaction.getId() == id) {
                transaction.getMetrics().setSla(configuration.getSla());
                transaction.getMetrics().setRequestThresholds(configuration.getRequestThresholds());
                transaction.getMetrics().setStallConfig(configuration.getRequestThresholds().getStallConfig());
                transaction.setDataGathererConfigIds(configuration.getDataGathererIds());
                transaction.setConfigIds(configuration.getAsyncTransactionConfigIds());
            }
            if (stopAtFirstIteration)
                break;
        }
        it = configuredTransactions.values();
        while (it.hasNext()) {
            TransactionContext transaction = (TransactionContext) it.next();
            if (transaction.getId() == id) {
                transaction.getMetrics().setSla(configuration.getSla());
                transaction.getMetrics().setRequestThresholds(configuration.getRequestThresholds());
                transaction.getMetrics().setStallConfig(configuration.getRequestThresholds().getStallConfig());
                transaction.setDataGathererConfigIds(configuration.getDataGathererIds());
            }
            if (stopAtFirstIteration)
                break;
        }
    }

    @Override
    public Collection<Long> getRegisteredIds() { return transactionsById.keySet(); }

    @Override
    public void setRegistrationEnabled(boolean enabled) { discoveryEnabled = enabled; }

    /**
     * Read when the maps are built. Later capacity changes arrive through update().
     */
    protected int getMaxTransactions() { return transactionServices.getMaxCount(); }

    /**
     * Changes only the capacity of the identity candidate map, which the constructor builds as a
     * BoundedCache.
     */
    protected void setBoundedCapacity(int newCapacity) { ((BoundedCache) boundedTransactions).setCapacity(newCapacity); }

    /**
     * Arguments that are not a ConfigurationChangeEvent are ignored. Only the pending, by-key and
     * by-id maps take the new capacity. The other maps keep their fixed sizes.
     */
    public void update(Observable o, Object arg) {
        if (arg instanceof ConfigurationChangeEvent) {
            ConfigurationChangeEvent changeEvent = (ConfigurationChangeEvent) arg;
            int newCapacity = changeEvent.getCapacity();
            LOGGER.info(__CLINIT_STRINGS__[4] + Integer.toString(newCapacity));
            if (pendingTransactions != null) ((BoundedContainer) pendingTransactions).setCapacity(newCapacity);
            if (transactionsByKey != null) ((BoundedContainer) transactionsByKey).setCapacity(newCapacity);
            if (transactionsById != null) ((BoundedContainer) transactionsById).setCapacity(newCapacity);
        }
    }

    /**
     * Every message and name used above comes from this table by index. Each entry is passed
     * through unmask and then decode once, during class initialisation.
     */
    private static final String[] __CLINIT_STRINGS__ = {
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask(""))};

    static {
        // The logger name is produced the same way as the table entries. This block runs after the
        // table, because it comes later in the source.
        LOGGER = Logger.getLogger(decode(unmask("")));
        wrappedLogger = new Log4jInfoAdapter(LOGGER);
    }

    /**
     * Only a one-character value is changed, by XOR on that single character. Longer values are
     * returned as they are. decode then changes the returned array in place.
     */
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    // Strings are stored masked and decoded once during class initialisation.
    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys, chosen by its position modulo 5.
        // Positions 0, 5 and 10 share the first key, positions 1, 6 and 11 the second, and so on.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
