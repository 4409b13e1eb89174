package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The latest request id among the tracked requests that this agent has started.
 */
public class SequenceTracker {

    private final AtomicLong latest = new AtomicLong();

    public void track(long requestId) {
        long current = latest.get();
        while (current < requestId && !latest.compareAndSet(current, requestId)) {
            current = latest.get();
        }
    }

    public long getLatest() {
        return latest.get();
    }
}
