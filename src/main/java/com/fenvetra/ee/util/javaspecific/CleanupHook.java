package com.fenvetra.ee.util.javaspecific;

/**
 * A task that the agent's scheduler runs, once or periodically.
 */
public interface CleanupHook extends Runnable {

    /** The task that the scheduler runs for this hook: the hook itself, unless it makes another. */
    default CleanupHook createTask() {
        return this;
    }
}
