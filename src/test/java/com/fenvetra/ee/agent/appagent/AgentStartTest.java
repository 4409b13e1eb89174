/*
 * Starts the kernel through AgentEntryPoint against a ControllerStandIn and judges what the kernel
 * sent by the text the controller prints. The port reaches the kernel through the
 * fenvetra.controller.port system property, which the finally block clears before stopping the
 * controller so later tests start without it.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.stubs.controller.ControllerStandIn;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/**
 * The agent's start: the kernel that the entry point creates registers its node with the controller
 * and polls the node's configuration.
 */
public class AgentStartTest {

    @Test
    public void theStartedKernelRegistersItsNodeAndPollsItsConfiguration() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ControllerStandIn controller = new ControllerStandIn(new PrintStream(printed, true));
        // Port 0 lets the system pick a free port, which start returns for the property below.
        int port = controller.start(0);
        System.setProperty("fenvetra.controller.port", String.valueOf(port));
        try {
            AgentEntryPoint.startKernel(Files.createTempDirectory("agent").toString(), null, null);
            // Polls up to 100 times at 100 ms, about ten seconds, because the printed lines arrive
            // after startKernel has returned.
            for (int i = 0; i < 100 && !printed.toString().contains("config polled"); i++) {
                Thread.sleep(100);
            }
            assertTrue(printed.toString(), printed.toString().contains("node registered: id"));
            assertTrue(printed.toString(), printed.toString().contains("config polled: {nodeId="));
        } finally {
            System.clearProperty("fenvetra.controller.port");
            controller.stop();
        }
    }
}
