package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * The times of an asynchronous exit call that the hub keeps for its monitored object: when it was
 * registered, and when its timing started (0 when the exit point type is not timed).
 */
public class MessageDestination {

    private final long registeredAt;
    private final long startTime;

    public MessageDestination(long registeredAt, long startTime) {
        this.registeredAt = registeredAt;
        this.startTime = startTime;
    }

    public long getRegisteredAt() {
        return registeredAt;
    }

    public long getStartTime() {
        return startTime;
    }
}
