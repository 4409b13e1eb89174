/*
 * Checks that ExecutionStats.isOverThreshold weighs only the samples recorded since its previous
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExecutionStatsTest {

    @Test
    public void aCheckCountsTheSamplesSinceTheLastCheckOnly() {
        ExecutionStats stats = new ExecutionStats(1L);
        Thresholds thresholds = new Thresholds(100, 0);
        // One sample of 300 against a limit of 100 gives an average of 300, which is over the
        // limit. The second check has no new sample and so is not over.
        stats.recordSample(300, false);
        assertTrue("average over the limit", stats.isOverThreshold(thresholds));
        assertFalse("no sample since", stats.isOverThreshold(thresholds));
    }
}
