package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.util.Log4jInfoAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.stubs.controller.ControllerStandIn;
import com.fenvetra.util.org.apache.log4j.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Business transactions sent for registration, as the registry's fetcher sends them, come back from the controller
 * (the stand-in) with their ids in the registration answer.
 */
public class BusinessTransactionRegistrationTest {
    /**
     * Logger passed to the request factory both when the request is built and when its response is
     * parsed.
     */
    private final AgentLogger log = new Log4jInfoAdapter(Logger.getLogger("test"));
    private ControllerStandIn controller;
    private int port;

    @Before
    public void startController() throws Exception {
        controller = new ControllerStandIn(new PrintStream(new ByteArrayOutputStream(), true));
        // start is given 0 and returns the port that every request in this test then targets.
        port = controller.start(0);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * Sends one transaction with the given name, entry point type SERVLET and component id 5 to
     * the controller, and returns whatever the parsed answer lists as discovered.
     */
    private List<BusinessTransaction> register(String name) throws Exception {
        BusinessTransaction bt = new BusinessTransaction();
        bt.setInternalName(name);
        bt.setEntryPointType(TransactionEntryPointType.SERVLET);
        bt.setComponentId(5L);
        ControllerRequest request = AgentRuntime.getRequestFactory().createBTRegistrationRequest("localhost", port, "7", log);
        request.setNodeId("42");
        request.setBusinessTransactions(Collections.singletonList(bt));
        ControllerRequest answer = AgentRuntime.getRequestFactory().parseBTRegistrationResponse(request.execute(), log);
        // Copies the discovered transactions into a list, so the test can call get(0) on them
        // whatever collection type getDiscovered returns.
        return new ArrayList<BusinessTransaction>(new TransactionSnapshot(answer).getDiscovered());
    }

    @Test
    public void registeredTransactionsComeBackWithTheirIds() throws Exception {
        List<BusinessTransaction> first = register("/checkout");
        assertEquals(1, first.size());
        assertEquals("/checkout", first.get(0).getInternalName());
        assertEquals(TransactionEntryPointType.SERVLET, first.get(0).getEntryPointType());
        assertEquals(5L, first.get(0).getComponentId());
        assertTrue(first.get(0).getId() > 0L);

        // Registering the same name a second time must give back the id it got the first time.
        assertEquals(first.get(0).getId(), register("/checkout").get(0).getId());
        // A different name must be given an id of its own.
        assertTrue(register("/cart").get(0).getId() != first.get(0).getId());
    }
}
