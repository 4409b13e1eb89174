package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Processes what the controller piggy-backs on the answer to one of the agent's requests: the
 * transient sessions go to the handlers registered with the {@link AgentRuntime}.
 */
public final class ResponseProcessor {
    private static final Logger logger = Logger.getLogger(ResponseProcessor.class);

    private ResponseProcessor() {
    }

    public static void process(String requestName, ControllerRequest request, ControllerRequest response) {
        if (logger.isDebugEnabled()) {
            logger.debug(requestName + " " + response.getContent());
        }
        AgentRuntime.getInstance().dispatchPiggyBack(response);
    }
}
