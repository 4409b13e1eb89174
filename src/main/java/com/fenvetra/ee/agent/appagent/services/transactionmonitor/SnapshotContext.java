package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;

/**
 * The snapshot service as the EJB monitor keeps it from its start.
 */
class SnapshotContext {
    private final SnapshotService snapshotService;

    SnapshotContext(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }
}
