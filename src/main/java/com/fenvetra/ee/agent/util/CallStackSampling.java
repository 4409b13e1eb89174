package com.fenvetra.ee.agent.util;

/**
 * Marks a component that takes part in sampling the call stacks of a business transaction.
 */
public interface CallStackSampling {
}
