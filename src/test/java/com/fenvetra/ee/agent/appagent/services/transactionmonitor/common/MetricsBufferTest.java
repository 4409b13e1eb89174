/*
 * Checks that a MetricsBuffer holding one plain entry and one flagged error entry reports that it
 * has marked entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;

import org.junit.Test;

public class MetricsBufferTest {

    @Test
    public void aMarkedErrorEntryCountsBesideUnmarkedRegularEntries() {
        // Only the transaction monitor is supplied; the first and third arguments are null.
        MetricsBuffer buffer = new MetricsBuffer(null, TransactionMonitorAgentService.getTransactionMonitor(), null);
        buffer.addEntry(new ThrowableLogEntry(new IllegalStateException("timeout"), "orders"));
        ThrowableLogEntry marked = new ThrowableLogEntry(new IllegalArgumentException("bad id"), "orders");
        // Flagging this entry and adding it through addErrorEntry is what hasMarkedEntries must
        // detect.
        marked.setFlag(true);
        buffer.addErrorEntry(marked, "orders");

        assertTrue(buffer.hasMarkedEntries());
    }
}
