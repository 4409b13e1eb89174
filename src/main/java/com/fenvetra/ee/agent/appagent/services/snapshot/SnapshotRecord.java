package com.fenvetra.ee.agent.appagent.services.snapshot;

/** An SLA-violation snapshot that its business transaction completed, with the throttle that allowed it. */
public class SnapshotRecord {
    private final ThrottleState state;
    private final int sizeLimit;

    public SnapshotRecord(ThrottleState state, int sizeLimit) {
        this.state = state;
        this.sizeLimit = sizeLimit;
    }

}
