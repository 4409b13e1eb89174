package com.fenvetra.ee.util;

/**
 * Starts the agent's one-off background tasks on daemon threads, so that they never keep the
 * application's JVM alive.
 */
public final class AgentThreads {

    private AgentThreads() {
    }

    public static Thread start(Runnable task) {
        Thread t = new Thread(task, "Agent-" + task.getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return t;
    }
}
