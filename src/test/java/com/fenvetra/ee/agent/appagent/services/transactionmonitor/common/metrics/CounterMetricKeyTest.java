/*
 * Checks that CounterMetricKey equality compares names by content: new String yields distinct
 * objects with the same characters, so equals must not depend on reference identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CounterMetricKeyTest {

    @Test
    public void keysOfEqualNamesHeldInDistinctStringsAreEqual() {
        assertEquals(new CounterMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, "ip", new String("orders")),
                new CounterMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, "ip", new String("orders")));
    }
}
