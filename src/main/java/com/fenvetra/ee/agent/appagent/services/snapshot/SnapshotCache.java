package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * The pool of hotspot snapshot candidates that wait for their call graphs.
 */
public interface SnapshotCache {

    /** @return true when the request was taken into the pool */
    boolean accepts(SnapshotRequest request);

    /** Takes at most that many candidates out of the pool. */
    ArrayList<SnapshotRequest> selectSnapshots(int maxCount);

    /** Counts a candidate as stored or rejected. */
    void recordSample(SnapshotRequest request, boolean accepted);

    boolean hasPending();

    /** Drops every candidate. */
    void clear();
}
