package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Makes the agent's requests to the controller, each to its path under {@value #BASE_PATH},
 * and gets their answers.
 */
public final class AgentRuntime {
    public static final String BASE_PATH = "/controller/instance/";
    private static final AgentRuntime INSTANCE = new AgentRuntime();

    private AgentRuntime() {
    }

    public static AgentRuntime getInstance() {
        return INSTANCE;
    }

    /** A request that uploads events for the node of the given machine. */
    public ControllerRequest createEventRequest(String host, int port, String machineId, AgentLogger log) {
        return new ControllerRequest(host, port, BASE_PATH + machineId + "/events", log);
    }

    /** Sends the request if it was not sent yet and returns the controller's answer. */
    public ControllerRequest executeRequest(ControllerRequest request, AgentLogger log) throws ControllerRequestException {
        return request.readResponse(log);
    }
}
