package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The shape of the snapshot candidate pool: {@code buckets} slots of {@code depth} candidates for the
 * frequent business transactions, then {@code size} slots of {@code slotSize} for the others.
 */
class SnapshotLayout {
    final int buckets;
    final int depth;
    final int size;
    final int slotSize;
    /** How many business transactions get a slot. */
    final int maxKeys;
    /** How many candidates the pool holds. */
    final int capacity;
    private final PooledSnapshotCache owner;

    SnapshotLayout(PooledSnapshotCache owner, int buckets, int depth, int size, int slotSize) {
        this.owner = owner;
        this.buckets = buckets;
        this.depth = depth;
        this.size = size;
        this.slotSize = slotSize;
        this.maxKeys = buckets + size;
        this.capacity = buckets * depth + size * slotSize;
    }

    SnapshotLayout copy() {
        return new SnapshotLayout(owner, buckets, depth, size, slotSize);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnapshotLayout)) {
            return false;
        }
        SnapshotLayout other = (SnapshotLayout) o;
        return buckets == other.buckets && depth == other.depth && size == other.size && slotSize == other.slotSize;
    }

    @Override
    public int hashCode() {
        return ((buckets * 31 + depth) * 31 + size) * 31 + slotSize;
    }

    @Override
    public String toString() {
        return buckets + "x" + depth + "+" + size + "x" + slotSize;
    }
}
