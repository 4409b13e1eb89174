/*
 * Holds the agent's schedulers as lazily created, process-wide singletons. configure builds the
 * shared scheduler once, and getInstance and all the getters that delegate to it create one with
 * default threads if nothing configured it first; initThreadPools and the pool getters do the same
 * for the processor and worker pools. Each thread passed to threadCreated is recorded and, once
 * registerLogsHandler has set a JVM monitor, handed to that monitor. shutdown stops and clears all
 * three pools, so the next access builds fresh ones.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's thread pools: the shared scheduler that runs the periodic tasks of every service,
 * and, in the proxy, a pool of message processors and a pool of connection workers.
 */
public class AgentConfiguration extends Scheduler {

    /**
     * Thread count of any pool that is created on first use instead of being configured.
     */
    static final int DEFAULT_THREADS = 2;

    private static volatile AgentConfiguration instance;
    private static volatile Scheduler processorPool;
    private static volatile Scheduler workerPool;
    private static volatile JvmMonitoring jvmMonitor;
    private static AgentLogger log;

    /**
     * Threads of this scheduler, kept so that a monitor registered later can still be given them;
     * guarded by the list itself because threadCreated runs without the class lock.
     */
    private final List<Thread> threads = new ArrayList<>();

    AgentConfiguration(int threads) {
        super("AgentScheduler", threads);
    }

    protected void threadCreated(Thread thread) {
        synchronized (threads) {
            threads.add(thread);
        }
        // Read once into a local, so the null check and the call use the same monitor even if
        // registerLogsHandler runs concurrently.
        JvmMonitoring monitor = jvmMonitor;
        if (monitor != null) {
            monitor.addThread(thread);
        }
    }

    /** Creates the shared scheduler with that many threads, unless it exists already. */
    public static synchronized AgentConfiguration configure(int threads, AgentLogger logger) {
        log = logger;
        // A later call returns the existing scheduler unchanged whatever thread count it passes;
        // only the logger is replaced.
        if (instance == null) {
            instance = new AgentConfiguration(threads);
            if (log != null) {
                log.info("Agent scheduler started with " + threads + " threads");
            }
        }
        return instance;
    }

    public static AgentConfiguration init(AgentLogger logger) {
        return configure(DEFAULT_THREADS, logger);
    }

    /** Creates the proxy's pools: one thread for each processor and for each connection worker. */
    public static synchronized void initThreadPools(int processors, int workers, AgentLogger logger) {
        log = logger;
        // Each pool is built only once, so a repeated call keeps the earlier sizes.
        if (processorPool == null) {
            processorPool = new Scheduler("AsyncProcessor", processors);
        }
        if (workerPool == null) {
            workerPool = new Scheduler("ConnectionWorker", workers);
        }
    }

    public static AgentConfiguration getInstance() {
        AgentConfiguration current = instance;
        // The lock-free read serves the common path; on null, configure checks again under the
        // lock, so only one scheduler is ever built.
        return current != null ? current : configure(DEFAULT_THREADS, log);
    }

    public static Scheduler getScheduler() {
        return getInstance();
    }

    public static Scheduler getTaskScheduler() {
        return getInstance();
    }

    public static Scheduler getConfigSource() {
        return getInstance();
    }

    public static AgentConfiguration getConfiguration() {
        return getInstance();
    }

    public static AgentConfiguration getCurrent() {
        return getInstance();
    }

    public static Scheduler getSnapshotSettings() {
        return getInstance();
    }

    public static Scheduler getNamingSettings() {
        return getInstance();
    }

    public static Scheduler getDefaultCallGraphSettings() {
        return getInstance();
    }

    public static Scheduler getAlternateCallGraphSettings() {
        return getInstance();
    }

    public static Scheduler getCallGraphLimits() {
        return getInstance();
    }

    public static Scheduler getSessionSettings() {
        return getInstance();
    }

    public static Scheduler getEventSettings() {
        return getInstance();
    }

    public Scheduler getPropertyStore() {
        return this;
    }

    public Scheduler getRuntimeConfig() {
        return this;
    }

    public Scheduler getDefaultConfig() {
        return this;
    }

    /**
     * Both refresh and initialize only delegate to the scheduler's purge.
     */
    public void refresh() {
        purge();
    }

    public void initialize() {
        purge();
    }

    public static Scheduler getProcessorPool() {
        if (processorPool == null) {
            initThreadPools(DEFAULT_THREADS, DEFAULT_THREADS, log);
        }
        return processorPool;
    }

    public static Scheduler getWorkerPool() {
        if (workerPool == null) {
            initThreadPools(DEFAULT_THREADS, DEFAULT_THREADS, log);
        }
        return workerPool;
    }

    /** Hands the JVM monitor the scheduler's threads, and each one created later. */
    public static void registerLogsHandler(JvmMonitoring monitor) {
        // Set before the recorded threads are replayed, so a thread created at the same moment
        // reaches the monitor through threadCreated if not through the replay.
        jvmMonitor = monitor;
        // getInstance creates the scheduler if none exists yet, so there is always a list to
        // replay.
        AgentConfiguration current = getInstance();
        // Holding the list's lock stops threadCreated from adding to it mid-loop, which would
        // throw ConcurrentModificationException.
        synchronized (current.threads) {
            for (Thread t : current.threads) {
                monitor.addThread(t);
            }
        }
    }

    /** Stops every pool; the next use creates them anew. */
    public static synchronized void shutdown() {
        // Only the pools are cleared; jvmMonitor stays set, so threads of a scheduler rebuilt
        // after this still reach the monitor.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
        if (processorPool != null) {
            processorPool.stop();
            processorPool = null;
        }
        if (workerPool != null) {
            workerPool.stop();
            workerPool = null;
        }
    }
}
