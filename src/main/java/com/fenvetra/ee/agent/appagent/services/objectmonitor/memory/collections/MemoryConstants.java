package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * The fixed settings of collection and object tracking.
 */
public final class MemoryConstants {
    /** The minutes before the first poll of the tracked objects. */
    public static final int initialDelayMinutes = 1;
    /** The element count from which a captured collection is reported. */
    public static volatile int sizeThreshold = 1000;
    /** The growth, in elements between two samples, from which a captured collection is reported. */
    public static volatile int growthThreshold = 100;

    private MemoryConstants() {
    }
}
