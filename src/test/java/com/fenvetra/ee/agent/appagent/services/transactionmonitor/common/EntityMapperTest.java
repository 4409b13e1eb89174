/*
 * Registers error diagnostics with a ControllerStandIn through EntityMapper and checks the ids
 * that come back. The channel is a proxy that answers host, port, machine id and node id and
 * returns null for any other method. register returns a ResultPair whose first part maps each key
 * to its id; its second part must be empty when every key resolves. After clear, registering a key
 * again must give the same id as before.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.collections.ResultPair;
import com.fenvetra.stubs.controller.ControllerStandIn;
import com.fenvetra.util.org.apache.log4j.Logger;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

/**
 * Errors registered as diagnostic data with the controller (the stand-in) get an id each, the
 * same id again for the same key.
 */
public class EntityMapperTest {
    /**
     * Started inside the test on a port chosen at start time, and stopped after every test.
     */
    private final ControllerStandIn controller = new ControllerStandIn(new PrintStream(new ByteArrayOutputStream(), true));

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * The port is final so that the lambda can return it from getControllerPort.
     */
    private IConfigurationChannel channel(final int port) {
        return (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IConfigurationChannel.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getControllerHost": return "localhost";
                        case "getControllerPort": return port;
                        case "getMachineID": return "7";
                        case "getNodeIDString": return "42";
                        default: return null;
                    }
                });
    }

    /**
     * Uses the key for all three text arguments, so the key in the returned map is the same string
     * the test looks up.
     */
    private static ApplicationDiagnosticData error(String key) {
        return DiagnosticDataFactory.create(key, key, key, ApplicationDiagnosticDataType.ERROR);
    }

    @Test
    public void registeredErrorsComeBackWithTheirIds() throws Exception {
        EntityMapper mapper = new EntityMapper(channel(controller.start(0)));
        Logger logger = Logger.getLogger("test");

        // Two distinct errors in one call: both must come back in the id map, and nothing may be
        // left in the second part.
        ResultPair first = mapper.register(Arrays.asList(error("NullPointerException"), error("IOException")), logger);
        assertEquals(2, first.getFirst().size());
        assertTrue(first.getSecond().isEmpty());
        // The map value is unboxed to a long, so a missing key would fail here with a
        // NullPointerException.
        long npe = first.getFirst().get("NullPointerException");
        assertTrue(npe > 0L);
        assertNotEquals(npe, (long) first.getFirst().get("IOException"));

        // After clear, the id below has to come from the controller again, not from whatever the
        // mapper held before.
        mapper.clear();
        ResultPair again = mapper.register(Collections.singletonList(error("NullPointerException")), logger);
        assertEquals(npe, (long) again.getFirst().get("NullPointerException"));
    }
}
