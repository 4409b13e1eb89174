package com.fenvetra.example.tmcore;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The transaction monitor's jobs, with the agent in front of the example's {@link OrderService} and the controller
 * stand-in: the POJO entry point (the agent's POJO-framework resource names OrderService.handle) becomes a business
 * transaction, registered with the controller within the BT limit that the controller's configuration answer sets.
 */
public class TmcoreJobsTest {

    @Test
    public void pojoEntryPointBecomesARegisteredBusinessTransaction() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.controller.answer("config", "<parameter name=\"transactionLimit\" value=\"50\"/>");
            run.start(TmcoreMain.class, Collections.<String>emptyList(), "150", "100");
            assertTrue(run.controllerOutput(), run.controllerPrinted(
                    "<param name=\"internalName\" value=\"example:com.fenvetra.example.tmcore.OrderService.handle\"/>", 20));
            assertTrue(run.controllerOutput(), run.controllerOutput().contains("<param name=\"entryPointType\" value=\"POJO\"/>"));
        }
    }
}
