/*
 * Checks that ExitPointDetailMetric.obtain does not hand back a metric built with an earlier
 * label: two calls that differ only in their label must yield unequal metrics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertNotEquals;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import org.junit.Test;

public class ExitPointDetailMetricTest {

    @Test
    public void aNewlyBuiltMetricKeepsTheLabelItIsObtainedWith() {
        assertNotEquals(obtain("first"), obtain("second"));
    }

    /**
     * Every argument is fixed except the label, so any inequality comes from the label alone.
     */
    private static ExitPointDetailMetric obtain(String label) {
        return ExitPointDetailMetric.obtain(1L, label, BTPerformanceCounterType.CALLS_PER_MIN,
                TransactionExitPointType.JDBC, "orders", "Pool", false, null, false);
    }
}
