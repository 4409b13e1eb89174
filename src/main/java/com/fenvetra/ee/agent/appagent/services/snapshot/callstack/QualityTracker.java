package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts, for one sampler, the samples taken, the samples dropped by reason, the sampling
 * intervals used while active and idle, and its starts and stops.
 */
public class QualityTracker {

    /** Why a sample was not taken. */
    public enum SnapshotDropReason {
        CALLGRAPH_GEN_LIMIT,
        SNAPSHOT_COUNT_TRACKER_LIMIT,
        SNAPSHOT_STOPPED
    }

    private final Map<SnapshotDropReason, Integer> drops = new EnumMap<SnapshotDropReason, Integer>(SnapshotDropReason.class);

    private int samples;

    private int activeIntervals;

    private long activeIntervalTotal;

    private int idleIntervals;

    private int stateChanges;

    private boolean ended;

    public synchronized void recordSample() {
        samples++;
    }

    public synchronized void recordDrop(SnapshotDropReason reason) {
        Integer count = drops.get(reason);
        drops.put(reason, count == null ? 1 : count + 1);
    }

    public synchronized void recordInterval(int interval, boolean active) {
        if (active) {
            activeIntervals++;
            activeIntervalTotal += interval;
        } else {
            idleIntervals++;
        }
    }

    /** Marks a start or stop of the sampler. */
    public synchronized void markStateChange() {
        stateChanges++;
    }

    /** Marks the end of the sampled transaction. */
    public synchronized void markEnd() {
        ended = true;
    }

    /** A snapshot has quality issues when samples were dropped, or when it ended with none taken. */
    public synchronized boolean hasQualityIssues() {
        return !drops.isEmpty() || (ended && samples == 0);
    }

    @Override
    public synchronized String toString() {
        return "samples=" + samples + " drops=" + drops + " activeIntervals=" + activeIntervals
            + " meanInterval=" + (activeIntervals == 0 ? 0 : activeIntervalTotal / activeIntervals)
            + " idleIntervals=" + idleIntervals + " stateChanges=" + stateChanges;
    }
}
