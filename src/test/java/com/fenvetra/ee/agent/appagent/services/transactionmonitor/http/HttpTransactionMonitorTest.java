/*
 * Checks that configuring the HTTP monitor with an HTTP backend discovery turns the probe on and
 * gives the discovery one identity resolver per HTTP exit-point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.controller.ExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpTransactionMonitorTest {

    /** The HTTP backend namer keys each call by the values of the HTTP backend discovery's identity. */
    @Test
    public void configureHandsTheHttpDiscoveriesToTheBackendNamer() {
        BackendDiscovery discovery = new BackendDiscovery(new BackendDiscoveryConfig("web", "HTTP", ExitPointTypes.HTTP));
        new HttpTransactionMonitor().configure(new ExitPointConfig(Collections.singletonList(discovery)), true);

        assertTrue(ProbeUtil.getInstance().isEnabled());
        // There is one resolver per entry of ExitPointTypes.HTTP, so adding an HTTP identity type
        // changes the expected count.
        assertEquals(ExitPointTypes.HTTP.length, discovery.getIdentityResolvers().length);
        // The runtime value array that the probe creates has one slot per identity resolver of the
        // registered HTTP handler.
        assertEquals(ExitPointRegistry.getHttpHandler().getIdentityResolvers().length, ProbeUtil.getInstance().createRuntimeValueArray().length);
    }
}
