package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.MetricsSource;
import org.junit.Test;

import java.lang.management.MemoryUsage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The memory watchdog's check: a heap above the error threshold starts the fast sampling of the collectors; if they
 * keep collecting while the heap stays full the agent suspends itself, and if they stop the watchdog gives up.
 */
public class MemoryMonitorTest {

    /** The heap and collector readings, as the test sets them; the young collector counts on while {@code collecting}. */
    private static class Heap implements MetricsSource {
        volatile long used;
        volatile boolean collecting;
        private long youngCount;

        public MemoryUsage getHeapUsage() {
            return new MemoryUsage(0, used, 100, 100);
        }

        public synchronized long getYoungGcValue() {
            return collecting ? ++youngCount : youngCount;
        }

        public long getOldGcValue() {
            return 0;
        }

        public boolean isPermGenAvailableForRetransform() {
            return true;
        }
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void aFullHeapWhoseCollectorsKeepRunningSuspendsTheAgent() throws Exception {
        Heap heap = new Heap();
        MemoryMonitor monitor = new MemoryMonitor(null, heap);
        heap.used = 50;
        monitor.run();
        assertFalse(monitor.sampling);

        heap.used = 96;
        heap.collecting = true;
        monitor.run();
        assertTrue(monitor.sampling || MemoryMonitor.isSuspended(monitor));
        assertTrue(waitFor(() -> MemoryMonitor.isSuspended(monitor)));
        assertFalse(monitor.sampling);
    }

    @Test
    public void aFullHeapWithIdleCollectorsEndsTheSamplingAfterItsChecks() throws Exception {
        Heap heap = new Heap();
        MemoryMonitor monitor = new MemoryMonitor(null, heap);
        heap.used = 96;
        monitor.run();
        assertTrue(monitor.sampling);
        assertTrue(waitFor(() -> !monitor.sampling));
        assertFalse(MemoryMonitor.isSuspended(monitor));
    }
}
