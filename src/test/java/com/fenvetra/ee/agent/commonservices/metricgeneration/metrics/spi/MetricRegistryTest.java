/*
 * Checks the metric registry's handling of repeated and unnamed registrations, its collect step,
 * and a sum aggregator's restart on overflow.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class MetricRegistryTest {

    /**
     * A metric with just a name and an aggregator type; the other three constructor arguments are
     * null.
     */
    private static Metric metric(String name, MetricAggregatorType type) {
        return new Metric(name, type, null, null, null);
    }

    @Test
    public void registeringTheSameMetricAgainGivesItsAggregatorAndAnotherKindIsADuplicate() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        MetricAggregator calls = registry.registerMetric(metric("Calls per Minute", MetricAggregatorType.SUM));
        // The same name with the same type returns the same aggregator, not a new one.
        assertSame(calls, registry.registerMetric(metric("Calls per Minute", MetricAggregatorType.SUM)));
        try {
            registry.registerMetric(metric("Calls per Minute", MetricAggregatorType.AVERAGE));
            fail("a metric of another kind under a taken name must be refused");
        } catch (DuplicateMetricException expected) {
        }
        try {
            registry.registerMetric(metric("", MetricAggregatorType.SUM));
            fail("a metric without a name must be refused");
        } catch (MetricDefinitionException expected) {
        }
    }

    @Test
    public void collectTakesTheIntervalsThatHaveValuesAndStartsTheNext() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        Metric art = metric("Average Response Time (ms)", MetricAggregatorType.AVERAGE);
        Metric heap = metric("Heap Used (MB)", MetricAggregatorType.OBSERVATION);
        // Two samples, 10 and 30, go to one aggregator, once through registerMetric and once
        // through getAggregator.
        registry.registerMetric(art).addSample(10);
        registry.getAggregator(art).addSample(30);
        registry.registerMetric(heap);

        // Only the average, which has samples, is collected; the heap observation has none and is
        // left out.
        assertEquals(Collections.singleton(art), registry.collect().keySet());
        // After collect, the average's aggregator is invalid and its sum is zero, ready for the
        // next interval.
        assertFalse(registry.getAggregator(art).isValid());
        assertEquals(0, registry.getAggregator(art).getSum());
    }

    @Test
    public void aSumThatWouldOverflowStartsAgainWhenAskedTo() throws Exception {
        MetricAggregator sum = new MetricRegistry().registerMetric(metric("Bytes", MetricAggregatorType.SUM));
        sum.addSample(Long.MAX_VALUE - 1);
        // Adding 5 to Long.MAX_VALUE - 1 would overflow, and the true flag makes the sum start
        // again at 5.
        sum.addSample(5, true);
        assertEquals(5, sum.getSum());
        // The summary's first argument, 40, is added to the sum: 5 + 40 = 45.
        sum.addSummary(40, 2, 5, 35);
        assertEquals(45, sum.getSum());
    }
}
