package com.fenvetra.ee.util.spi;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * The time source of one measured call: wall-clock nanoseconds, and samples of the current
 * thread's CPU and user time (zeros when CPU timing is off or not supported by the JVM).
 */
public class ThreadTimer {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final boolean cpuTiming;

    public ThreadTimer(boolean cpuTiming) {
        this.cpuTiming = cpuTiming && THREADS.isCurrentThreadCpuTimeSupported();
    }

    public long nanoTime() {
        return System.nanoTime();
    }

    /** Hands the current thread's CPU and user time, in nanoseconds, to the collector. */
    public void sample(SampleCollector collector) {
        long cpu = 0;
        long user = 0;
        if (cpuTiming) {
            cpu = Math.max(0, THREADS.getCurrentThreadCpuTime());
            user = Math.max(0, THREADS.getCurrentThreadUserTime());
        }
        collector.collect(cpu, user);
    }

    /** Receives one sample. */
    public interface SampleCollector {

        void collect(long cpuTime, long userTime);
    }
}
