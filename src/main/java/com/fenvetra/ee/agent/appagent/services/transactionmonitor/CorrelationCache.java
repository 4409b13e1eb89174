/*
 * get is the entry point for instrumented threads. It answers from the registered-task map; on a
 * miss it queues the name for upload and, on its first miss, schedules the upload and warning
 * tasks. The static accessors give those tasks the queue, the drained set, the registered map, the
 * error count and the stop flag. The cache takes no lock of its own. The error count grows with
 * each refused name, and setErrorCount lets the tasks replace it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntityMapper;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * The ids that the controller gives the thread tasks that custom activities are handed on by: a task name not
 * registered yet waits until the upload task ({@link RegistrationUploadTask}) registers it; at most the
 * registration limit of names are registered, and the names refused are counted and reported as a warning
 * ({@link WarningEventTask}). The demarcation API's ids ({@link CorrelationLookup#lookup}) are kept apart.
 */
public class CorrelationCache extends CorrelationLookup {
    private static final Logger logger = Logger.getLogger(CorrelationCache.class);
    /**
     * The limit used by the no-argument constructor.
     */
    private static final int REGISTRATION_LIMIT = 500;
    private static final long UPLOAD_INTERVAL_SECONDS = 10;
    private static final long WARNING_INTERVAL_SECONDS = 300;
    /**
     * Lets the volatile int field be incremented atomically without a separate AtomicInteger. The
     * field must stay a volatile int named errorCount, or class initialization fails.
     */
    private static final AtomicIntegerFieldUpdater<CorrelationCache> ERROR_COUNT_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(CorrelationCache.class, "errorCount");

    private final int registrationLimit;
    private final BlockingQueue<String> pendingTaskQueue;
    private final Set<String> drainedTasks = new HashSet<String>();
    private final List<ApplicationDiagnosticData> diagnosticData = new ArrayList<ApplicationDiagnosticData>();
    /**
     * Read by get without a lock, and written through getRegisteredTasks.
     */
    private final ConcurrentMap<String, ComponentId> registeredTasks = new ConcurrentHashMap<String, ComponentId>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private volatile EntityMapper registrationService;
    private volatile int errorCount;
    private volatile boolean stopped;

    public CorrelationCache() {
        this(REGISTRATION_LIMIT);
    }

    public CorrelationCache(int registrationLimit) {
        this.registrationLimit = registrationLimit;
        // Capacity equals the limit, so no more names can wait than can ever be registered. A
        // limit of zero or below still gets capacity one, because LinkedBlockingQueue refuses
        // anything less.
        this.pendingTaskQueue = new LinkedBlockingQueue<String>(Math.max(registrationLimit, 1));
    }

    /**
     * The id that the controller gave the task name; null while it waits to be registered, or when the name is
     * refused at the registration limit.
     */
    public Long get(String key) {
        if (key == null) {
            return null;
        }
        ComponentId id = registeredTasks.get(key);
        if (id != null) {
            return id.getValue();
        }
        // A miss counts as an error when the limit is already reached, in which case the name is
        // not queued, or when a new name finds the queue full. Checking contains first keeps a
        // waiting name from being queued or counted twice. Example: with limit 500 and 500 names
        // registered, every miss adds one to errorCount.
        if (registeredTasks.size() >= registrationLimit || (!pendingTaskQueue.contains(key) && !pendingTaskQueue.offer(key))) {
            ERROR_COUNT_UPDATER.incrementAndGet(this);
        }
        // compareAndSet lets only the first miss across all threads schedule the two repeating
        // tasks. Each task is given its interval twice, 10 seconds for uploads and 300 seconds for
        // warnings.
        if (scheduled.compareAndSet(false, true)) {
            AgentConfiguration.getScheduler().schedule(new RegistrationUploadTask(this, this), UPLOAD_INTERVAL_SECONDS,
                    UPLOAD_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
            AgentConfiguration.getScheduler().schedule(new WarningEventTask(this, this), WARNING_INTERVAL_SECONDS,
                    WARNING_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        }
        // Returns null on every miss, even when the name was queued, so a caller gets an id only
        // on a later call, after registration.
        return null;
    }

    /** Ends the uploads: the tasks do nothing more. */
    public void stop() {
        // Only sets the flag, which is read through isStopped; nothing is unscheduled here.
        stopped = true;
    }

    static boolean isStopped(CorrelationCache cache) {
        return cache.stopped;
    }

    static boolean isRegistrationLimitReached(CorrelationCache cache) {
        return cache.registeredTasks.size() >= cache.registrationLimit;
    }

    static int getRegistrationLimit(CorrelationCache cache) {
        return cache.registrationLimit;
    }

    /**
     * Returns the transaction monitor's event service, the same for every cache.
     */
    static CommonServices getServiceContext(CorrelationCache cache) {
        return TransactionMonitorAgentService.getTransactionMonitor().getEventService();
    }

    static EntityMapper getRegistrationService(CorrelationCache cache) {
        // Created on first use from the monitor's configuration channel, then kept for later
        // calls.
        if (cache.registrationService == null) {
            cache.registrationService = new EntityMapper(TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel());
        }
        return cache.registrationService;
    }

    /**
     * Returns the live queue rather than a copy, so names the tasks take out are no longer seen by
     * get's contains check.
     */
    static BlockingQueue<String> getPendingTaskQueue(CorrelationCache cache) {
        return cache.pendingTaskQueue;
    }

    static Set<String> getDrainedTasks(CorrelationCache cache) {
        return cache.drainedTasks;
    }

    static List<ApplicationDiagnosticData> getDiagnosticData(CorrelationCache cache) {
        return cache.diagnosticData;
    }

    /**
     * Returns the live map, so entries the tasks add answer get at once.
     */
    static ConcurrentMap<String, ComponentId> getRegisteredTasks(CorrelationCache cache) {
        return cache.registeredTasks;
    }

    static int getErrorCount(CorrelationCache cache) {
        return cache.errorCount;
    }

    /**
     * Replaces the count outright, with a plain write rather than through the updater.
     */
    static void setErrorCount(CorrelationCache cache, int errorCount) {
        cache.errorCount = errorCount;
    }

    /**
     * Uses the runtime class's simple name, so a subclass is reported under its own name.
     */
    static String getCacheName(CorrelationCache cache) {
        return cache.getClass().getSimpleName();
    }

    static Logger getLogger() {
        return logger;
    }
}
