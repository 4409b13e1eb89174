package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.ControllerResponse;

/**
 * The controller's answer as the agent reads it: the status of the exchange and the sessions piggy-backed on it
 * ({@link ControllerRequest} is the answer of the agent's requests).
 */
public interface ResponseHandler {
    ResponsePiggyBackObject getPiggyBack();

    boolean hasPiggyBack();

    ControllerResponse getResponseStatus();

    void setNodeId(String uniqueGlobalAgentID);
}
