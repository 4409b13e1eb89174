package com.fenvetra.ee.agent.appagent.services;

import java.util.TimerTask;

/**
 * Runs each minute for the SLA snapshot service: forgets the snapshots completed since the last run,
 * so that each business transaction can be snapshotted again in the next minute.
 */
class SnapshotMaintenanceTask extends TimerTask {

    private final SnapshotService service;

    SnapshotMaintenanceTask(SnapshotService service, AccessMarker marker) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            SnapshotService.getCompletedSnapshots(service).clear();
        } catch (RuntimeException e) {
            SnapshotService.getLogger().error("Snapshot maintenance failed", e);
        }
    }
}
