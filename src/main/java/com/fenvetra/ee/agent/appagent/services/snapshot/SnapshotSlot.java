package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayDeque;

/** The candidates of one business transaction in the snapshot candidate pool, oldest first, at most {@code capacity}. */
class SnapshotSlot {
    private final PooledSnapshotCache owner;
    private final int capacity;
    private final ArrayDeque<SnapshotRequest> requests;

    SnapshotSlot(PooledSnapshotCache owner, int capacity) {
        this.owner = owner;
        this.capacity = capacity;
        this.requests = new ArrayDeque<SnapshotRequest>(Math.max(capacity, 1));
    }

    /** @return false when the slot is full */
    boolean offer(SnapshotRequest request) {
        if (requests.size() >= capacity) {
            return false;
        }
        return requests.offer(request);
    }

    SnapshotRequest poll() {
        return requests.poll();
    }

    void clear() {
        requests.clear();
    }
}
