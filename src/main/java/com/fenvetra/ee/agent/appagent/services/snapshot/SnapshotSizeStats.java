package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The sizes of the snapshots of one business transaction: how many, their total and largest
 * size, and how many of them were delayed deep dives.
 */
final class SnapshotSizeStats {

    private int count;
    private int delayedCount;
    private long totalBytes;
    private long maxBytes;

    SnapshotSizeStats(Object accessMarker) {
    }

    synchronized void add(long bytes, boolean delayed) {
        count++;
        if (delayed) {
            delayedCount++;
        }
        totalBytes += bytes;
        maxBytes = Math.max(maxBytes, bytes);
    }

    @Override
    public synchronized String toString() {
        return "count=" + count + ", delayed=" + delayedCount + ", total=" + totalBytes + ", max=" + maxBytes
                + ", average=" + (count == 0 ? 0 : totalBytes / count);
    }
}
