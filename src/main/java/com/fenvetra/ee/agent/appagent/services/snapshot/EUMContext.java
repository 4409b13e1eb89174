package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * The snapshot dispatcher's periodic cleanup: its byte counters of what waits to be sent start
 * again from zero, so that the memory limits hold for each period.
 */
final class EUMContext implements CleanupHook {

    private final SnapshotDispatcher dispatcher;

    EUMContext(SnapshotDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.resetCounters();
    }
}
