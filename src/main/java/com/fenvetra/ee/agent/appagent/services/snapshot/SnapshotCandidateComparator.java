package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Comparator;

/** Orders the hotspot snapshot candidates slowest first, so that the call-graph quota goes to the slowest requests. */
class SnapshotCandidateComparator implements Comparator<SnapshotRequest> {

    public int compare(SnapshotRequest a, SnapshotRequest b) {
        return Integer.compare(b.getTimeTakenInMillis(), a.getTimeTakenInMillis());
    }
}
