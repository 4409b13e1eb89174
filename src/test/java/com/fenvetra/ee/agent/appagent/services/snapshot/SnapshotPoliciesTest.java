/*
 * Checks two snapshot policies. ThreadSnapshotHandler's time sampling enables the first call of
 * each business transaction id in each interval. OnDemandSnapshotStrategy enables a requested
 * count for ids named in the configuration. SnapshotConfig.intervalMillis and the transaction
 * monitor's development mode are static. The test therefore restores the interval to 120 s in the
 * after-hook and turns development mode off in a finally.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collections;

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
        // The second argument is the business transaction id. The first call for id 1 is taken and
        // a second within the interval is not, while id 2 is counted apart.
        assertTrue(timeSampling.evaluate(null, 1L).isEnabled());
        assertFalse("the same business transaction within the interval", timeSampling.evaluate(null, 1L).isEnabled());
        assertTrue("another business transaction", timeSampling.evaluate(null, 2L).isEnabled());

        // With the interval cut to 50 ms, sleeping 60 ms moves into a new interval, so id 1 is
        // taken again.
        SnapshotConfig.intervalMillis = 50;
        Thread.sleep(60);
        assertTrue("the next interval", timeSampling.evaluate(null, 1L).isEnabled());
    }

    @Test
    public void onDemandRequestsTakeTheRequestedCountOfTheirBusinessTransactionAndDevelopmentModeTakesAll() {
        OnDemandSnapshotStrategy onDemand = new OnDemandSnapshotStrategy(null);
        RestRequest2 answer = new RestRequest2("localhost", 0, "/config", null);
        // Id 7 is asked for under the name checkout, with the count "2" given as a string.
        answer.setSnapshotRequests(Collections.singletonMap(7L, new Object[] {"checkout", "2"}));
        onDemand.applyConfiguration(answer);

        // This evaluate already uses one of the two, so the next one is enabled and the one after
        // is not.
        assertEquals("the requested name", "checkout", onDemand.evaluate(null, 7L).getTag());
        assertTrue(onDemand.evaluate(null, 7L).isEnabled());
        assertFalse("past the requested count", onDemand.evaluate(null, 7L).isEnabled());
        assertFalse("a business transaction not asked for", onDemand.evaluate(null, 8L).isEnabled());

        // Development mode enables any id, even 8, which was never asked for. Once the mode is off
        // again, id 8 is refused.
        TransactionMonitorAgentService.getTransactionMonitor().setDevelopmentMode(true);
        try {
            assertTrue(onDemand.evaluate(null, 8L).isEnabled());
        } finally {
            TransactionMonitorAgentService.getTransactionMonitor().setDevelopmentMode(false);
        }
        assertFalse(onDemand.evaluate(null, 8L).isEnabled());
    }
}
