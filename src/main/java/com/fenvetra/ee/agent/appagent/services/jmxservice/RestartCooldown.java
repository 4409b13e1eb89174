package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * Runs a while after the memory watchdog's error: takes the agent out of the application
 * and waits for the heap to recover.
 */
class RestartCooldown implements CleanupHook {

    private final MemoryMonitor monitor;

    RestartCooldown(MemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        if (MemoryMonitor.isSuspended(monitor)) {
            monitor.enable();
        }
    }
}
