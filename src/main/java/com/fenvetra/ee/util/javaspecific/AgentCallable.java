package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.Callable;

/**
 * A task with a result that the agent's scheduler runs once.
 */
public interface AgentCallable<T> extends Callable<T> {
}
