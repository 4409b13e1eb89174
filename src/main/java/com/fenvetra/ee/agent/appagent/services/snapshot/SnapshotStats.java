package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.concurrent.atomic.LongAdder;

/**
 * The counts of the snapshots that the hotspot collection offered to the snapshot engine: the
 * ones that it accepted and the ones that it rejected.
 */
public final class SnapshotStats {

    private final LongAdder accepted = new LongAdder();
    private final LongAdder rejected = new LongAdder();

    public LongAdder getAcceptedCounter() {
        return accepted;
    }

    public LongAdder getRejectedCounter() {
        return rejected;
    }

    @Override
    public String toString() {
        return "accepted=" + accepted + ", rejected=" + rejected;
    }
}
