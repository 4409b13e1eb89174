package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The bounds of the agent's snapshot pools, as the snapshot service configures them at start:
 * the pool of snapshots waiting to be sent and the pool of snapshots waiting to be flushed.
 */
public final class AgentBoundsConfiguration {

    /** The bounds of one pool: its batch size (or flush interval), its capacity, and what to do beyond it. */
    public static final class Bounds {

        private final int size;
        private final int capacity;
        private final BoundsPolicy policy;
        private final Object action;

        Bounds(int size, int capacity, BoundsPolicy policy, Object action) {
            this.size = size;
            this.capacity = capacity;
            this.policy = policy;
            this.action = action;
        }

        public int getSize() {
            return size;
        }

        public int getCapacity() {
            return capacity;
        }

        public BoundsPolicy getPolicy() {
            return policy;
        }

        /** What runs when the pool refuses an element at its bound. */
        public Object getAction() {
            return action;
        }
    }

    private static volatile Bounds snapshotPool;
    private static volatile Bounds flushPool;

    private AgentBoundsConfiguration() {
    }

    public static void configureSnapshotPool(int batchSize, int capacity, BoundsPolicy policy, Object action, AgentLogger logger) {
        snapshotPool = new Bounds(batchSize, capacity, policy, action);
        logger.info("Snapshot pool: batches of " + batchSize + ", at most " + capacity + ", " + policy);
    }

    public static void configureFlushPool(int flushIntervalSeconds, int capacity, BoundsPolicy policy, Object action, AgentLogger logger) {
        flushPool = new Bounds(flushIntervalSeconds, capacity, policy, action);
        logger.info("Flush pool: every " + flushIntervalSeconds + " s, at most " + capacity + ", " + policy);
    }

    /** The snapshot pool's bounds, or null before the snapshot service started. */
    public static Bounds getSnapshotPool() {
        return snapshotPool;
    }

    public static Bounds getFlushPool() {
        return flushPool;
    }
}
