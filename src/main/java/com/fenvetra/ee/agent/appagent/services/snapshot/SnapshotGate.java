package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Whether snapshots may pass: a safety check closes the gate while its buffer is full.
 */
public class SnapshotGate {
    private volatile boolean closed;

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
