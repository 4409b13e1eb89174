package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Settings that a snapshot's call-stack sampling is made with.
 */
public final class Snapshot {

    /** What is measured, beside the samples, for the time spent in each call. */
    public enum CpuTimeCapture {
        /** nothing */
        NONE,
        /** the block and wait times of the thread */
        BLOCK_WAIT,
        /** the block and wait times and the CPU time of the thread */
        BLOCK_WAIT_CPU,
        /** block and wait times estimated from the samples */
        ESTIMATE_BLOCK_WAIT
    }

    private Snapshot() {
    }
}
