package com.fenvetra.ee.agent.resolver;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The controller settings are found by the waiter through the settings probe: the file shipped in
 * the agent jar, overridden by system properties.
 */
public class ResolverWaiterTest {
    @After
    public void clearProperty() {
        System.clearProperty("fenvetra.controller.port");
    }

    @Test
    public void waiterFindsTheControllerOfTheSettings() throws Exception {
        System.setProperty("fenvetra.controller.port", "18123");
        ResolverWaiter waiter = new ResolverWaiter();
        waiter.addCheck(new ResolverFactory(new File("no-such-conf")).createCheck());
        assertTrue(waiter.waitFor(1000, 10));
        assertEquals("localhost", waiter.getConfig().getControllerHost());
        assertEquals(18123, waiter.getConfig().getControllerPort());
        assertEquals("example", waiter.getOptions().getOption("application"));
    }
}
