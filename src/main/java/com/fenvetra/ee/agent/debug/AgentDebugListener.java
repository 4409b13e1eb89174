package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

/**
 * Receives the agent's debug events; an attached debugger registers one.
 */
public interface AgentDebugListener {

    void onEvent(AgentDebugEvent event);
}
