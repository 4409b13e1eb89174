/*
 * Checks that one MetricAggregatorSet.record call for a timed synchronous call adds its duration
 * to the time aggregator and its count to the calls aggregator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

import org.junit.Test;

public class MetricAggregatorSetTest {

    @Test
    public void aTimedSynchronousCallIsCountedAndTimed() {
        MetricAggregator time = MetricAggregations.createDefaultAggregator();
        MetricAggregator calls = MetricAggregations.createDefaultAggregator();

        // Reads only the first two aggregators: the 40 duration goes into the time sum and the
        // count of 1 into the calls sum; the third aggregator is not checked.
        new MetricAggregatorSet(time, calls, MetricAggregations.createDefaultAggregator()).record(true, 40L, 1, 0, true, 40L, 40L);

        assertEquals(40L, time.getSum());
        assertEquals(1L, calls.getSum());
    }
}
