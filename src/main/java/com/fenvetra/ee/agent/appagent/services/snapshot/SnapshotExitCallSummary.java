/*
 * Gathers a snapshot's exit calls in two lists. add keeps each call as given. record merges calls
 * that share type, exit point name and detail string into one entry. getExitCalls returns both
 * lists in one array. The limit flag and the dropped count are set by callers and only feed
 * isTruncated and the truncation message.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The exit calls of one snapshot: those added one by one, those recorded as per-destination
 * aggregates, and whether the exit call limit cut some of them off.
 */
public class SnapshotExitCallSummary {

    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    /**
     * LinkedHashMap keeps aggregates in first-seen order, which getExitCalls preserves.
     */
    private final Map<String, SnapshotExitCall> aggregated = new LinkedHashMap<String, SnapshotExitCall>();
    private boolean limitReached;
    private int droppedCount;

    public synchronized void add(SnapshotExitCall exitCall) {
        exitCalls.add(exitCall);
    }

    public synchronized void record(SnapshotExitCall exitCall) {
        String key = exitCall.getType() + "|" + exitCall.getExitPointName() + "|" + exitCall.getDetailString();
        SnapshotExitCall known = aggregated.get(key);
        if (known == null) {
            // The first call under a key becomes the aggregate itself, so later merges change that
            // caller's object.
            aggregated.put(key, exitCall);
        } else if (known != exitCall) {
            // Counts at least one per merge; for example, a known count of 3 plus a call with
            // count 0 gives 4.
            known.setCount(known.getCount() + Math.max(1, exitCall.getCount()));
            known.setTimeTakenInMillis(known.getTimeTakenInMillis() + exitCall.getTimeTakenInMillis());
            known.setErrorCount(known.getErrorCount() + exitCall.getErrorCount());
        }
    }

    public synchronized void record(SnapshotExitCall exitCall, int count) {
        // Overwrites the call's own count before merging it.
        exitCall.setCount(count);
        record(exitCall);
    }

    /**
     * Not synchronized as a whole; each record call locks separately, so other threads can
     * interleave between entries.
     */
    public void recordAll(Map<String, Map<String, SnapshotExitCall>> aggregatedStats) {
        for (Map<String, SnapshotExitCall> byDetail : aggregatedStats.values()) {
            for (SnapshotExitCall exitCall : byDetail.values()) {
                record(exitCall);
            }
        }
    }

    public synchronized SnapshotExitCall[] getExitCalls() {
        // Individual calls come first in insertion order, then the aggregates.
        List<SnapshotExitCall> all = new ArrayList<SnapshotExitCall>(exitCalls);
        all.addAll(aggregated.values());
        return all.toArray(new SnapshotExitCall[all.size()]);
    }

    public void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isTruncated() {
        return isLimitReached();
    }

    public synchronized void incrementDroppedCount() {
        droppedCount++;
    }

    public int getDroppedCount() {
        return droppedCount;
    }

    public String getTruncationMessage() {
        // Null unless the limit flag is set, even when calls were dropped; with the flag set and 3
        // dropped, the message ends in ": 3".
        return limitReached ? "Exit calls over the snapshot limit were dropped: " + droppedCount : null;
    }
}
