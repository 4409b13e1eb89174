package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.spi.ThreadTimer;

/**
 * Keeps one CPU sample of the current thread: the CPU time at index 0 and the user time at index 1.
 */
public class CpuSampleCollector implements ThreadTimer.SampleCollector {
    private final long[] sample;

    public CpuSampleCollector(long[] sample) {
        this.sample = sample;
    }

    public void collect(long cpuTime, long userTime) {
        sample[0] = cpuTime;
        sample[1] = userTime;
    }
}
