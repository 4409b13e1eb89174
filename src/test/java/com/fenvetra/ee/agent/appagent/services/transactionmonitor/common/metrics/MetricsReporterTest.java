/*
 * Checks that MetricsReporter counts an exit call whose time was not collected as a call while
 * adding nothing to its response time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.appagent.kernel.ConfigContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import org.junit.Test;

public class MetricsReporterTest {

    @Test
    public void anExitCallWhoseTimeWasNotCollectedAddsNoResponseTime() {
        MetricsReporter reporter = new MetricsReporter(new ConfigContext(null, null));

        // With these flags the 40 duration stays out of the response-time sum, while the call is
        // still counted once.
        reporter.report("orders", TransactionExitPointType.JDBC, "db", false, 40, false, false);

        // The aggregator key joins the exit-point type and the name with a pipe, giving
        // JDBC|orders.
        assertEquals(1L, reporter.getAggregator("JDBC|orders", 0L, BTPerformanceCounterType.CALLS_PER_MIN).getSum());
        assertEquals(0L, reporter.getAggregator("JDBC|orders", 0L, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).getSum());
    }
}
