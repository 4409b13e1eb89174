/*
 * Starts a full kernel through JavaAgent against a ControllerStandIn and registers three services
 * in its ServiceConfigRegistry, each depending on the next and the last on the first. Starting all
 * three must end in ServiceStartException. The 30 s JUnit timeout turns an endless wait for
 * dependencies into a failure instead of a hung build.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.stubs.controller.ControllerStandIn;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.fail;

/**
 * The kernel that the agent starts refuses to start services whose dependencies never start, here a cycle of
 * three services, instead of waiting for them for ever.
 */
public class ServiceKernelTest {

    @Test(timeout = 30000)
    public void servicesInADependencyCycleOfThreeAreRefused() throws Exception {
        ControllerStandIn controller = new ControllerStandIn(new PrintStream(new ByteArrayOutputStream(), true));
        System.setProperty("fenvetra.controller.port", String.valueOf(controller.start(0)));
        try {
            DefaultAgentKernel2 kernel = JavaAgent.getInstance().startKernel(
                    Files.createTempDirectory("agent").toString(), null, null);
            ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
            // Each pair is a service and its single dependency, giving the cycle orders to stock
            // to billing and back to orders.
            String[][] dependencies = {{"orders", "stock"}, {"stock", "billing"}, {"billing", "orders"}};
            for (String[] dependency : dependencies) {
                // The service name is passed as both of the first two arguments, and the other
                // sets and map are empty, so the dependency is the only link between the three.
                registry.registerEnabled(dependency[0], dependency[0], Collections.singleton(dependency[1]),
                        Collections.<String>emptySet(), new HashMap<String, String>(), null, null, null);
            }
            try {
                kernel.getLifeCycleManager().startServices(Arrays.asList("orders", "stock", "billing"));
                fail("services of a dependency cycle were started");
            } catch (ServiceStartException expected) {
                // refused
            }
        } finally {
            // Cleared and stopped whether or not the start was refused, so no other test inherits
            // the port.
            System.clearProperty("fenvetra.controller.port");
            controller.stop();
        }
    }
}
