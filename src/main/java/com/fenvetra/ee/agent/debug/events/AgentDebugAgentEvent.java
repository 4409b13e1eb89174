package com.fenvetra.ee.agent.debug.events;

/**
 * An agent event (a key and its message) for the debugger.
 */
public class AgentDebugAgentEvent extends AgentDebugEvent {

    public AgentDebugAgentEvent(String name, Object... data) {
        super(name, data);
    }
}
