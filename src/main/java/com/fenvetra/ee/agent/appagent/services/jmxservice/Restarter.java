/*
 * A daemon thread that checks heap usage every five seconds while the agent is suspended. Once
 * used heap falls below the maximum times the monitor's recovery threshold, it re-enables the
 * interceptors and the services, clears the suspended flag and schedules the slow check. Whether
 * it ends by recovery or by cancellation, onRestartFinished is called with this thread.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;

import java.lang.management.MemoryUsage;

/**
 * Waits, after the memory watchdog took the agent out, until the heap is below the recovery
 * threshold, then brings the agent's services back.
 */
class Restarter extends Thread {

    private static final long CHECK_INTERVAL_MS = 5000L;

    private final MemoryMonitor monitor;
    private final LifeCycleManager lifeCycleManager;
    private final MetricsSource memoryProbe;
    private volatile boolean cancelled;

    Restarter(MemoryMonitor monitor, LifeCycleManager lifeCycleManager, MetricsSource memoryProbe) {
        super("MemoryMonitorRestarter");
        setDaemon(true);
        this.monitor = monitor;
        this.lifeCycleManager = lifeCycleManager;
        this.memoryProbe = memoryProbe;
    }

    void cancel() {
        // The flag stops the loop at its next check; the interrupt ends a sleep in progress at
        // once, which lands in the InterruptedException handler.
        cancelled = true;
        interrupt();
    }

    public void run() {
        try {
            while (!cancelled) {
                MemoryUsage usage = memoryProbe.getHeapUsage();
                // Example: with a maximum of 1000 MB and a recovery threshold of 0.7, the agent
                // comes back once used heap is under 700 MB. A null reading skips the check and
                // waits again.
                if (usage != null && usage.getUsed() < (long) (usage.getMax() * monitor.getRecoveryThreshold())) {
                    BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
                    lifeCycleManager.enableServices();
                    MemoryMonitor.setSuspended(monitor, false);
                    monitor.scheduleSlowCheck(false);
                    return;
                }
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // cancelled
        } finally {
            monitor.onRestartFinished(this);
        }
    }
}
