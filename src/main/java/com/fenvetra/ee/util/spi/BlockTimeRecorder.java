package com.fenvetra.ee.util.spi;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Sets on a sampled call stack the time its thread has spent blocked and waiting so far, and
 * optionally its CPU time, as the JVM's thread bean reports them (zeros where it does not).
 */
public class BlockTimeRecorder {

    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

    public void recordBlockWait(Thread thread, Snapshottable record) {
        record(thread, record, false);
    }

    public void recordBlockWaitCpu(Thread thread, Snapshottable record) {
        record(thread, record, true);
    }

    private void record(Thread thread, Snapshottable record, boolean cpu) {
        long blocked = 0;
        long waited = 0;
        long cpuTime = 0;
        if (thread != null) {
            ThreadInfo info = threads.getThreadInfo(thread.getId());
            if (info != null) {
                blocked = Math.max(0, info.getBlockedTime());
                waited = Math.max(0, info.getWaitedTime());
            }
            if (cpu && threads.isThreadCpuTimeSupported()) {
                cpuTime = Math.max(0, threads.getThreadCpuTime(thread.getId()));
            }
        }
        record.setTimes(blocked, waited, cpuTime);
    }
}
