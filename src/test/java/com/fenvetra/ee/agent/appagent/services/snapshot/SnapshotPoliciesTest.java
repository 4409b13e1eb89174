package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.util.spi.Scheduler;

import org.junit.After;
import org.junit.Test;

public class SnapshotPoliciesTest {

    private final Scheduler scheduler = new Scheduler("snapshot-policies", 1);

    @After
    public void stop() {
        scheduler.stop();
        SnapshotConfig.intervalMillis = 120 * 1000;
    }

    @Test
    public void timeSamplingTakesTheFirstTransactionOfEachBusinessTransactionInEachInterval() throws Exception {
        ThreadSnapshotHandler timeSampling = new ThreadSnapshotHandler(null, scheduler);
        assertTrue(timeSampling.evaluate(null, 1L).isEnabled());
        assertFalse("the same business transaction within the interval", timeSampling.evaluate(null, 1L).isEnabled());
        assertTrue("another business transaction", timeSampling.evaluate(null, 2L).isEnabled());

        SnapshotConfig.intervalMillis = 50;
        Thread.sleep(60);
        assertTrue("the next interval", timeSampling.evaluate(null, 1L).isEnabled());
    }
}
