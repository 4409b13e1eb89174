/*
 * Checks how ExitPointConfig decides whether an exit-point type is tracked. It draws on both the
 * intercept settings map and a handler array indexed by the ordinal of TransactionExitPointType. A
 * type left out of the settings is tracked while its handler is enabled. A cache type named in the
 * settings is tracked even when no handler is present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThriftExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class ExitPointConfigTest {

    @Test
    public void aTypeThatTheInterceptSettingsLeaveOutIsTrackedWhileItsHandlerIsEnabled() {
        // Sized to hold one slot per exit-point type; a slot left null means that type has no
        // handler.
        TransactionMonitorComponent[] handlers = new TransactionMonitorComponent[TransactionExitPointType.values().length];
        handlers[TransactionExitPointType.JDBC.ordinal()] = new ThriftExitPointDelegate();
        handlers[TransactionExitPointType.JMS.ordinal()] = new ThriftExitPointDelegate();
        // Disabling the JMS handler means JMS is not tracked, while JDBC, whose handler is
        // enabled, is tracked.
        handlers[TransactionExitPointType.JMS.ordinal()].setEnabled(false);
        // An empty settings map, so the answer for each type comes from its handler alone.
        ExitPointConfig config = new ExitPointConfig(new HashMap<String, String>(), handlers);

        assertTrue(config.isTrackedType(TransactionExitPointType.JDBC));
        assertFalse(config.isTrackedType(TransactionExitPointType.JMS));
    }

    @Test
    public void aCacheTypeListedInTheInterceptSettingsIsTracked() {
        // Every handler slot is null, so tracking CACHE here rests only on its listing under
        // interceptKey.
        ExitPointConfig config = new ExitPointConfig(Collections.singletonMap(ExitPointConfig.interceptKey, "CACHE"),
                new TransactionMonitorComponent[TransactionExitPointType.values().length]);

        assertTrue(config.isTrackedType(TransactionExitPointType.CACHE));
    }
}
