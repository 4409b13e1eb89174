package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Writes each debug event to the agent log while a debugger is attached.
 */
public class AgentDebugLogger implements AgentDebugListener {

    private static final Logger LOG = Logger.getLogger(AgentDebugLogger.class);

    public void onEvent(AgentDebugEvent event) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.valueOf(event));
        }
    }
}
