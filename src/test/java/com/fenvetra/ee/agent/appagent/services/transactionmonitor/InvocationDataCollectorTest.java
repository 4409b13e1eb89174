package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.rest.controller.request.TransactionSettings;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A request's collector of gathered values takes its limits from the transaction monitor's data-gatherer settings:
 * keys beyond the gatherer limit and values beyond the per-gatherer limit are refused, and its summary shows at most
 * the sample limit of each list.
 */
public class InvocationDataCollectorTest {

    @Test
    public void collectedValuesStayWithinTheMonitorsDataGathererLimits() {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("maxDataGatherer", "2");
        settings.put("maxDataPointsPerGatherer", "3");
        settings.put("maxDataLengthPerGatherer", "2");
        TransactionMonitorAgentService.getTransactionMonitor().applyTransactionSettings(new TransactionSettings(settings));
        InvocationDataCollector collector = new InvocationDataCollector();

        assertTrue(collector.addValue("sku", "A-1"));
        assertTrue(collector.addValue("sku", "A-2"));
        assertTrue(collector.addValue("sku", "A-3"));
        assertFalse(collector.addValue("sku", "A-4"));
        assertFalse(collector.isFull());
        assertTrue(collector.addValue("qty", "5"));
        assertTrue(collector.isFull());
        assertFalse(collector.addValue("price", "9"));

        Map<String, String> summary = collector.summarize();
        assertEquals("[A-1, A-2, ...]", summary.get("sku"));
        assertEquals("[5]", summary.get("qty"));
        assertSame(summary, collector.summarize());
        assertFalse(InvocationDataCollector.defaultInstance.isFull());
    }
}
