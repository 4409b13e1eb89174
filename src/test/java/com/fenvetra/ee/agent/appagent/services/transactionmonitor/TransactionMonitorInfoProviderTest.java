/*
 * Checks that an info provider built on a monitor reports the backend-resolution segment count
 * from the settings applied to that monitor, 2 here. The CPU-capture setting is applied alongside
 * it but not asserted. The monitor is a new instance, not the agent service's shared one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.rest.controller.request.TransactionSettings;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The MBean shows the transaction monitor's backend-resolution settings as the controller set them.
 */
public class TransactionMonitorInfoProviderTest {

    @Test
    public void firstSegmentsForBackendResolutionAreTheMonitorsSetting() {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("minARTToCaptureBTCPU", "250");
        settings.put("httpBackendResolutionFirstNSegments", "2");
        TransactionMonitor monitor = new TransactionMonitor();
        monitor.applyTransactionSettings(new TransactionSettings(settings));

        TransactionMonitorInfoProvider provider = new TransactionMonitorInfoProvider(Logger.getLogger("test"), monitor);

        assertEquals(2, provider.getHttpBackendResolutionFirstNSegments());
    }
}
