/*
 * Verifies that EventReporter reaches the controller end to end, against a ControllerStandIn
 * started fresh on a free port before each test and stopped after it. A proxy
 * IConfigurationChannel points the reporter at that port and reports the node as initialized or
 * not. Sending happens asynchronously, so both tests poll the captured output through
 * waitForOutput. One looks for the node id, summary and detail of the event, and the other
 * confirms that nothing arrives within 2.5 s.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.stubs.controller.ControllerStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * Events posted with the agent's event reporter reach the controller (the stand-in) through the
 * event service, the controller event sender and the REST layer.
 */
public class EventReporterTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ControllerStandIn controller;
    private int port;

    @Before
    public void startController() throws Exception {
        controller = new ControllerStandIn(new PrintStream(output, true));
        port = controller.start(0);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    private IConfigurationChannel channel(boolean initialized) {
        return (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConfigurationChannel.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getControllerHost": return "localhost";
                        // port is read when the proxy method runs, which is after @Before has set
                        // it.
                        case "getControllerPort": return port;
                        case "getMachineID": return "7";
                        case "getNodeIDString": return "42";
                        // Both initialization checks answer alike, so whichever one the reporter
                        // consults sees the same state.
                        case "isInitialized":
                        case "isInitializedAndAgentEnabled": return initialized;
                        default: return null;
                    }
                });
    }

    /**
     * Checks every 50 ms and returns as soon as the text appears or the deadline passes; after a
     * timeout the returned snapshot may lack the text, which the caller's assertion then reports.
     */
    private String waitForOutput(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!output.toString().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return output.toString();
    }

    @Test
    public void postedEventIsSentToTheController() throws Exception {
        new EventReporter(channel(true)).postCustomEvent("cache flushed", Collections.singletonMap("entries", "12"));
        String out = waitForOutput("events received", 10000);
        assertTrue(out, out.contains("events received: {nodeId=42"));
        assertTrue(out, out.contains("summary=cache flushed"));
        assertTrue(out, out.contains("entries=12"));
    }

    @Test
    public void eventsWaitWhileTheChannelIsNotInitialized() throws Exception {
        new EventReporter(channel(false)).postCustomEvent("not yet", Collections.<String, String>emptyMap());
        // An absence can only be shown by waiting out a window; 2.5 s gives a delayed send time to
        // appear before the test concludes nothing was sent.
        String out = waitForOutput("events received", 2500);
        assertTrue(out, !out.contains("events received"));
    }
}
