package com.fenvetra.ee.util;

import com.fenvetra.ee.util.spi.InstrumentationThread;

/**
 * Starts the agent's one-off background tasks on daemon threads, so that they never keep the
 * application's JVM alive.
 */
public final class AgentThreads {

    private AgentThreads() {
    }

    public static Thread start(Runnable task) {
        Thread t = new InstrumentationThread(task, "Agent-" + task.getClass().getSimpleName());
        t.start();
        return t;
    }
}
