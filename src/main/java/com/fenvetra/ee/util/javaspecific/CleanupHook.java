package com.fenvetra.ee.util.javaspecific;

/**
 * A task that the agent's scheduler runs, once or periodically.
 */
public interface CleanupHook extends Runnable {
}
