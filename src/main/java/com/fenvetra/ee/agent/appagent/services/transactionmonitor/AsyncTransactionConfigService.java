/*
 * Keeps the async transaction configs and one end-to-end latency collector per async request, and
 * answers which configs belong to a parent transaction. For the config lookup, the parent's
 * TransactionContext is found through the business transaction registry, then a local id cache,
 * then a scan of every registered transaction. The first collector to be created starts a
 * repeating cleanup task. That task is this object's own run method, which drops stale collectors.
 * initialize must be called before getConfig, loadConfigs or release, because those use the config
 * store that initialize creates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.javaspecific.Clock;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Service that handles async config transactions.
 */
public class AsyncTransactionConfigService implements CleanupHook {

    private static final Logger logger = Logger.getLogger(getEncodedString(toXorChars("")));

    /**
     * Created in initialize. Every config read and write goes through it, so it is null until
     * initialize runs.
     */
    private AsyncTransactionConfigStore configStore;

    /**
     * Context handle to the AgentContext
     */
    private volatile AgentContext engineHandle;

    /**
     * Caches contexts found by the full registry scan in findTransactionById, keyed by transaction
     * id, so a repeated lookup skips the scan. Holds at most 2500 entries and warns when that
     * bound is exceeded.
     */
    private BoundedCache<Long, TransactionContext> transactionsById = new BoundedCache<Long, TransactionContext>(2500,
            BoundsPolicy.WARN_IF_BOUND_EXCEEDED, encodedStrings[2], encodedStrings[3]);

    /**
     * Latency collectors keyed by the async context's request GUID. Holds at most 500 entries;
     * additions beyond that fail silently. run removes stale entries.
     */
    private final BoundedCache<String, EndToEndLatencyCollector> entriesByKey = new BoundedCache<String, EndToEndLatencyCollector>(
            500, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, encodedStrings[2], encodedStrings[4]);

    /**
     * Guards the double-checked locking in ensureScheduled. It is volatile so the unsynchronized
     * first check sees a write made under the lock.
     */
    private volatile boolean initialized;
    private volatile Scheduler schedulerFactory;
    /**
     * Remembers the interval the cleanup task was scheduled with, so run can tell when the stale
     * timeout has changed.
     */
    private final Clock clock = new Clock();
    private volatile ScheduledTask scheduledTask;

    private IConfigurationChannel configurationChannel;

    public AsyncTransactionConfigService(IConfigurationChannel configurationChannel) {
        this.configurationChannel = configurationChannel;
    }

    /**
     * The store is created first, so any configs the transaction monitor already holds can be
     * loaded into it. A null result from the monitor leaves the store as created.
     */
    public void initialize(AgentConfigData configData, IConfigManager configManager, AgentContext engineHandle) {
        configStore = new AsyncTransactionConfigStore();
        this.engineHandle = engineHandle;

        // Check for any existing async config.
        final TransactionMonitor tmService = TransactionMonitorAgentService.getTransactionMonitor();
        AsyncTransactionConfigs configs = tmService.getAsyncTransactionConfigs();
        if (configs != null) {
            loadConfigs(configs);
        }
    }

    /**
     * Passes null configs with the current handle to the store, then drops the handle. A second
     * call does nothing because engineHandle is then null.
     */
    public void release() {

        if (engineHandle != null) {
            configStore.setConfigs(null, engineHandle);
            engineHandle = null;
        }
    }

    /**
     * Get the AsyncConfig with the given id
     */
    public AsyncTransactionConfig getConfig(long configId) {
        return configStore.getConfig(configId);
    }

    /**
     * Given a parent tx id, get all the child async tx configs that should be associated with it
     */
    public Set<AsyncTransactionConfig> getConfigs(long parentTxnId) {
        // Returns null, not an empty set, when the parent is not found or has no config ids. Ids
        // with no config in the store are skipped. For example, ids {3, 7} with only 7 stored give
        // a set holding one config.
        Set<AsyncTransactionConfig> configs = null;
        TransactionContext txContext = findTransactionById(parentTxnId);
        if (txContext != null) {
            long[] configIds = txContext.getConfigIds();
            if (configIds != null && configIds.length > 0) {
                configs = new HashSet<AsyncTransactionConfig>(configIds.length);

                for (long configId : configIds) {
                    AsyncTransactionConfig config = getConfig(configId);
                    if (config != null) {
                        configs.add(config);
                    }
                }
            }
        }
        return configs;
    }

    /**
     * Lookup order is the registry by id, then transactionsById, then a linear scan of all
     * registered transactions. If the registry is null, the result is null without trying the
     * other two.
     */
    private TransactionContext findTransactionById(long parentTxnId) {
        TransactionContext parentTxContext = null;
        // Get transaction registry
        TransactionMonitor tmAgent = TransactionMonitorAgentService.getTransactionMonitor();
        BusinessTransactionRegistry transactionRegistry = tmAgent.getBusinessTransactionRegistry();

        if (transactionRegistry != null) {
            parentTxContext = transactionRegistry.getTransactionById(parentTxnId);
            if (parentTxContext == null) {
                parentTxContext = transactionsById.get(parentTxnId);
                if (parentTxContext == null) {
                    // Fall back to scanning all registered transactions for a matching id.
                    for (TransactionContext current : transactionRegistry.getAllTransactions()) {
                        if (current.getId() == parentTxnId) {
                            // Found it.
                            parentTxContext = current;
                            // putIfAbsent means that if another thread cached a context for this
                            // id first, its context is returned instead, so all callers end up
                            // with the same one.
                            TransactionContext existingContext = transactionsById.putIfAbsent(parentTxnId, current);
                            if (existingContext != null) {
                                parentTxContext = existingContext;
                            }
                            // done
                            break;
                        }
                    }
                }
            }
        }

        return parentTxContext;
    }

    /**
     * True only when getConfigs returns a non-empty set. A null context gives false.
     */
    public boolean hasConfigFor(TransactionContext4 parentTxContext) {
        boolean hasConfigs = false;
        if (parentTxContext != null) {
            Set<AsyncTransactionConfig> configs = getConfigs(parentTxContext.getTransactionContext().getId());
             hasConfigs = configs != null && configs.size() > 0;
        }
        return hasConfigs;
    }

    // Hands the received async configs to the config store
    public void loadConfigs(AsyncTransactionConfigs configs) {
        final Collection<AsyncTransactionConfig> asyncTransactionConfigs = configs.getAsyncTransactionConfigs();
        configStore.setConfigs(asyncTransactionConfigs, engineHandle);
    }

    /**
     * Get the async async latency collector timing for a given async tx context.  Will create it if there's not already
     * an entry for the txContext
     */
    public EndToEndLatencyCollector getOrCreateEntry(TransactionContext4 asyncTxContext) {
        String asyncCorrelationId = asyncTxContext.getRequestGUID();
        EndToEndLatencyCollector entry = entriesByKey.get(asyncCorrelationId);
        if (entry == null) {
            // create new entry
            EndToEndLatencyCollector newEntry = new EndToEndLatencyCollector(asyncTxContext.getStartTime(), String.valueOf(asyncTxContext.getStartTime()), this.configurationChannel);
            EndToEndLatencyCollector existingEntry = entriesByKey.putIfAbsent(asyncCorrelationId, newEntry);
            if (existingEntry != null) {
                return existingEntry;
            }
            entry = newEntry;
            // Reached only on a successful insert, so the cleanup task starts with the first
            // collector ever created.
            ensureScheduled();
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[5] + entry.getLabel());
            }
        }
        return entry;
    }

    /**
     * Double-checked locking. The stale timeout, in seconds, serves as both the initial delay and
     * the period. For example, a timeout of 60 gives a first run after 60 s and then one every 60
     * s.
     */
    private void ensureScheduled() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    getScheduler();
                    clock.setInterval(TransactionMonitorAgentService.getStaleTimeout());
                    scheduledTask = schedulerFactory
                            .schedule(this, clock.getInterval(), clock.getInterval(), AgentTimeUnit.SECONDS);
                    initialized = true;
                }
            }
        }
    }

    /**
     * Fetches the scheduler lazily and reuses it after that. Within this class it is only called
     * under the lock in ensureScheduled.
     */
    private Scheduler getScheduler() {
        if (schedulerFactory == null) {
            schedulerFactory = AgentConfiguration.getScheduler();
        }
        return schedulerFactory;
    }


    // Clean up latency collector entries
    public void run() {

        // check to see if entries should be removed
        long staleTimeout = TransactionMonitorAgentService.getStaleTimeout() * 1000L; // millis
        for (String entryKey : entriesByKey.keys()) {
            EndToEndLatencyCollector collector = entriesByKey.get(entryKey);
            long age = collector.getAgeMillis();
            // Both conditions are required. A collector whose flag is not set is kept however old
            // it is.
            if (age >= staleTimeout && collector.isFlagSet()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format(encodedStrings[0], collector, age));
                }
                entriesByKey.remove(entryKey);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(encodedStrings[1], entriesByKey.size()));
        }
        // If the stale timeout changed since scheduling, the task is cancelled without
        // interrupting it and scheduled again with the new interval. For example, a task scheduled
        // at 60 s, with the timeout now 120, then runs every 120 s. initialized is reset first so
        // that ensureScheduled gets past its check.
        if (clock.getInterval() != TransactionMonitorAgentService.getStaleTimeout()) {
            synchronized (this) {
                scheduledTask.cancel(false);
                initialized = false;
                ensureScheduled();
            }
        }
    }

    /**
     * Collectors created after this call receive the new channel.
     */
    public void setConfigurationChannel(IConfigurationChannel configurationChannel) {
        this.configurationChannel = configurationChannel;
    }
    /**
     * A one-character array has its character XORed with '='. Empty and longer arrays are returned
     * unchanged.
     */
    private static char[] toXorChars(String string) {
        char [] chars = string.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= '=';
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys, chosen by index modulo 5, and returns
     * the interned result.
     */
    private static String getEncodedString(char [] chars) {
        final int l = chars.length;
        for(int i=0; i<l; i++) {
            final int key;
            final int modIndex = i % 5;
            switch(modIndex) {
                case 0:
                    key = 'S';
                    break;
                case 1:
                    key = 'g';
                    break;
                case 2:
                    key = 'a';
                    break;
                case 3:
                    key = 0x18;
                    break;
                default:
                    key = '=' ;
                    break;
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }

    /**
     * Callers refer to these by fixed index, so the order of the entries matters.
     */
    private static final String encodedStrings[] = {
            getEncodedString(toXorChars("")),
            getEncodedString(toXorChars("")),
            getEncodedString(toXorChars("")),
            getEncodedString(toXorChars("")),
            getEncodedString(toXorChars("")),
            getEncodedString(toXorChars("")),
    };
}
