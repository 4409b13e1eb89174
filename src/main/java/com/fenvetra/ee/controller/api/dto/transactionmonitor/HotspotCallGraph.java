/*
 * Holds a snapshot's hotspots as parallel int arrays of transformation id, start time and end
 * time, with an explicit count and the exit calls. It also keeps a map from transformation id to
 * the resolved call, filled by addTransformationIdInfo.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.HashMap;
import java.util.Map;

/** The hotspots of a snapshot: per hotspot its transformation id, start and end time, and the resolved calls. */
public class HotspotCallGraph {
    private final int[] transformationIds;
    private final int[] startTimes;
    private final int[] endTimes;
    /**
     * Passed in separately and never compared with the array lengths.
     */
    private final int hotspotCount;
    private final SnapshotExitCall[] exitCalls;
    private final Map<Integer, ResolvedCall> transformationIdDetails = new HashMap<Integer, ResolvedCall>();

    public HotspotCallGraph(int[] transformationIds, int[] startTimes, int[] endTimes, int hotspotCount,
                            SnapshotExitCall[] exitCalls) {
        // The arrays are stored by reference, so later changes the caller makes to them show
        // through this object.
        this.transformationIds = transformationIds;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.hotspotCount = hotspotCount;
        this.exitCalls = exitCalls;
    }

    public int[] getStartTimes() {
        return startTimes;
    }

    public int[] getEndTimes() {
        return endTimes;
    }

    public void addTransformationIdInfo(int transformationId, String className, String methodName,
                                        ResolvedCall resolvedCall) {
        // Only the resolved call is stored, keyed by id; the same id used twice keeps only the
        // later call.
        transformationIdDetails.put(transformationId, resolvedCall);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, ResolvedCall> getTransformationIdDetails() {
        return transformationIdDetails;
    }
}
