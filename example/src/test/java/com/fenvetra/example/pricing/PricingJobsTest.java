package com.fenvetra.example.pricing;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The engine's job with the agent in front of the example's {@link PriceService} and the controller stand-in:
 * the turbo POJO identifier, called at the entry and exit of each quote, names its business transaction from
 * the call's real argument, registers it with the controller, then runs each later call as a transaction of it.
 */
public class PricingJobsTest {

    @Test
    public void turboPojoIdentifierNamesTheBusinessTransactionByTheCallsArgument() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.controller.answer("config", "<parameter name=\"transactionLimit\" value=\"50\"/>");
            run.start(PricingMain.class, Collections.<String>emptyList(), "150", "100");
            boolean registered = run.controllerPrinted("<param name=\"internalName\" value=\"coffee\"/>", 20);
            assertTrue(run.controllerOutput() + run.applicationOutput(), registered);
            String id = run.controllerOutput().replaceAll("(?s).*<param name=\"id\" value=\"(\\d+)\"/><param name=\"internalName\" value=\"coffee\".*", "$1");
            assertTrue(run.controllerOutput(), run.controllerPrinted("BT|" + id + "|CALLS_PER_MIN=", 15));
        }
    }
}
