/*
 * Records three exit calls through ExitPointMetricCollector and reads the per-type totals back
 * from the MetricRegistry it writes to. Each call adds to the calls, errors and response-time
 * aggregators of its exit-point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import org.junit.Test;

public class ExitPointMetricCollectorTest {

    @Test
    public void exitCallsAreCountedPerExitPointTypeInTheMetricRegistry() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        ExitPointMetricCollector collector = new ExitPointMetricCollector(registry);

        collector.recordExitPoint(TransactionExitPointType.JDBC, "orders", 40, false);
        // The true flag counts this call as an error, which gives JDBC one error out of two calls.
        collector.recordExitPoint(TransactionExitPointType.JDBC, "users", 20, true);
        collector.recordExitPoint(TransactionExitPointType.HTTP, "payments", 100, false);

        assertEquals(2L, sum(registry, TransactionExitPointType.JDBC, BTPerformanceCounterType.CALLS_PER_MIN));
        assertEquals(1L, sum(registry, TransactionExitPointType.JDBC, BTPerformanceCounterType.ERRORS_PER_MIN));
        // The response-time aggregator holds the sum of the durations, 40 + 20 = 60, not their
        // average.
        assertEquals(60L, sum(registry, TransactionExitPointType.JDBC, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME));
        // The HTTP call goes to its own aggregator, so it does not change the JDBC counts.
        assertEquals(1L, sum(registry, TransactionExitPointType.HTTP, BTPerformanceCounterType.CALLS_PER_MIN));
    }

    private static long sum(MetricRegistry registry, TransactionExitPointType type, BTPerformanceCounterType counter)
            throws Exception {
        // The key is built with a null name, so the sums cover every name under the type, such as
        // orders and users together.
        return registry.getAggregator(new BaseTransactionMetric(type, null, counter).toMetric()).getSum();
    }
}
