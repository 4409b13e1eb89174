package com.fenvetra.example.orders;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertTrue;

/**
 * The transaction monitor's jobs, with the agent in front of the example's {@link OrderService} and the controller
 * stand-in: the POJO entry point (the agent's POJO-framework resource names OrderService.handle) becomes a business
 * transaction, registered with the controller within the BT limit that the controller's configuration answer sets,
 * and its calls, response times and errors reach the controller as metrics.
 */
public class OrdersJobsTest {

    @Test
    public void pojoEntryPointBecomesARegisteredBusinessTransactionWithCallsTimesAndErrors() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.controller.answer("config", "<parameter name=\"transactionLimit\" value=\"50\"/>");
            run.start(OrdersMain.class, Collections.<String>emptyList(), "300", "100");
            assertTrue(run.controllerOutput(), run.controllerPrinted(
                    "<param name=\"internalName\" value=\"example:com.fenvetra.example.orders.OrderService.handle\"/>", 20));
            assertTrue(run.controllerOutput(), run.controllerOutput().contains("<param name=\"entryPointType\" value=\"POJO\"/>"));
            // its calls and response times reach the controller under the id that the controller gave it
            String id = run.controllerOutput().replaceAll("(?s).*<param name=\"id\" value=\"(\\d+)\"/><param name=\"internalName\" value=\"example:.*", "$1");
            assertTrue(run.controllerOutput(), run.controllerPrinted("BT|" + id + "|AVERAGE_RESPONSE_TIME=", 15));
            assertTrue(run.controllerOutput(), run.controllerOutput().contains("BT|" + id + "|CALLS_PER_MIN="));
            // every fifth order throws: the transactions that end with it count as the BT's errors
            assertTrue(run.controllerOutput(), run.controllerOutput().contains("BT|" + id + "|ERRORS_PER_MIN="));
        }
    }
}
