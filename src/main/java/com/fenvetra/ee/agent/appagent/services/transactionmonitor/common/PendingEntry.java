package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A request that {@link StaleEntryReaper} watches: the id it was started under, whether it ends as a
 * call root, and when it started.
 */
class PendingEntry {

    final String regId;
    final boolean snapshot;
    final boolean deviation;
    final long createdAt;

    PendingEntry(StaleEntryReaper reaper, String regId, boolean snapshot, boolean deviation, long createdAt) {
        this.regId = regId;
        this.snapshot = snapshot;
        this.deviation = deviation;
        this.createdAt = createdAt;
    }

    public String toString() {
        return regId + " " + createdAt;
    }
}
