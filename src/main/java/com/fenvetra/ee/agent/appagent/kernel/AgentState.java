package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Where the agent's naming plug-in reports what went wrong: the logger it is given, else the agent's own log.
 */
public class AgentState {
    private final AgentLogger logger;

    public AgentState(AgentLogger logger) {
        this.logger = logger != null ? logger : new Log4jAdapter(Logger.getLogger(AgentState.class));
    }

    public void error(String message) {
        logger.error(message);
    }
}
