package com.fenvetra.ee.util.spi;

/**
 * A record that is part of a snapshot, such as a sampled call stack, with the times that its
 * thread spent blocked, waiting and on the CPU.
 */
public interface Snapshottable {

    void setTimes(long blockedTime, long waitedTime, long cpuTime);
}
