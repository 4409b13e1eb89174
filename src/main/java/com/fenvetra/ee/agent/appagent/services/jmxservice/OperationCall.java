package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * The memory watchdog's fast check: runs while the heap is over a threshold, to see whether
 * the garbage collector keeps running.
 */
class OperationCall implements CleanupHook {

    private final MemoryMonitor monitor;

    OperationCall(MemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.checkSample();
    }
}
