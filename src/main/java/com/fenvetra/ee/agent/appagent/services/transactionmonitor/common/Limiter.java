package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A gate that lets a limited number of requests through.
 */
public interface Limiter {

    /**
     * Takes a slot for a request at the given time; false when a limit is reached.
     */
    boolean tryAcquire(long currentTime);

    /**
     * Whether a limit is reached now, without taking a slot.
     */
    boolean isLimitReached();
}
