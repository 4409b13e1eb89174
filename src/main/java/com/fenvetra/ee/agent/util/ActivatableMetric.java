package com.fenvetra.ee.agent.util;

/**
 * Marks a metric of a business transaction or an exit call that the agent reports once the
 * controller has registered it.
 */
public interface ActivatableMetric {
}
