package com.fenvetra.ee.util.memory;

/**
 * Receives the summary of each measurement of a monitored object.
 */
public interface MemoryReporter {

    void reportSummary(MemorySummary summary);

    /** Adds the collector of the objects whose measurements this reporter reports. */
    void add(MemoryCollector collector);
}
