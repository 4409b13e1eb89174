package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.management.MemoryUsage;

/**
 * The JVM's memory and garbage-collection readings that the memory watchdog checks.
 */
public interface MetricsSource {
    MemoryUsage getHeapUsage();

    long getYoungGcValue();

    long getOldGcValue();

    boolean isPermGenAvailableForRetransform();
}
