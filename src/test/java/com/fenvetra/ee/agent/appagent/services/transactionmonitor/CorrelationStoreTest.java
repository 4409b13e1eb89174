/*
 * Checks that a correlation store publishes a correlation on the first dispatcher entry after a
 * header was applied to the thread's monitor, and that it ignores a nested entry of the same
 * method until the outer one exits. The test calls begin and end by hand and reads the monitor's
 * tracker after each step. The finally block resets the thread state so no header or correlation
 * stays on this thread for later tests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class CorrelationStoreTest {

    @Test
    public void keepsTheOuterDispatchCorrelationThroughNestedDispatchesUntilTheOuterExit() {
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        // Applied before the first begin; the correlation asserted below carries this value.
        hub.applyCorrelationHeader("header-1");
        try {
            CorrelationStore store = new CorrelationStore();
            Object outer = store.onMethodBeginTracked(this, "example.DispatcherServlet", "service", new Object[0], 0);
            CorrelationInfo correlation = hub.getCorrelationTracker().getCorrelation();
            assertSame(outer, correlation);
            assertEquals("example.DispatcherServlet", correlation.getName());
            assertEquals("header-1", correlation.getValue());

            Object inner = store.onMethodBeginTracked(this, "example.DispatcherServlet", "service", new Object[0], 0);
            // A nested begin yields null, and that null is what the matching end receives, so the
            // outer correlation stays published.
            assertNull(inner);
            store.onMethodEndTracked(this, null, "example.DispatcherServlet", "service", new Object[0], null, inner, 0);
            assertSame(correlation, hub.getCorrelationTracker().getCorrelation());

            store.onMethodEndTracked(this, null, "example.DispatcherServlet", "service", new Object[0], null, outer, 0);
            assertNull(hub.getCorrelationTracker().getCorrelation());
        } finally {
            hub.resetThreadState();
        }
    }
}
