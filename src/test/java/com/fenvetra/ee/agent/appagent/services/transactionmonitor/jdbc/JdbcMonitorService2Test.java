/*
 * Checks that configuring the JDBC monitor service turns the JDBC exit call on or off by its flag,
 * and gives the discovery one identity resolver per JDBC exit-point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.controller.ExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JdbcMonitorService2Test {

    @Test
    public void configureHandsTheDiscoveriesWithTheDatabaseIdentityToTheJdbcExitCall() {
        BackendDiscovery discovery = new BackendDiscovery(new BackendDiscoveryConfig("db", "JDBC", ExitPointTypes.JDBC));
        JdbcMonitorService2 service = new JdbcMonitorService2();

        service.configure(new ExitPointConfig(Collections.singletonList(discovery)), true);
        assertTrue(JdbcExitCall.getInstance().isEnabled());
        // There is one resolver per entry of ExitPointTypes.JDBC.
        assertEquals(ExitPointTypes.JDBC.length, discovery.getIdentityResolvers().length);

        // The same config with the flag false turns the shared exit call off again, so the
        // singleton's state follows the latest configure call.
        service.configure(new ExitPointConfig(Collections.singletonList(discovery)), false);
        assertFalse(JdbcExitCall.getInstance().isEnabled());
    }
}
