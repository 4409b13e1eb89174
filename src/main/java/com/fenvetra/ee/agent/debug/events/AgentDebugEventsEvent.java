package com.fenvetra.ee.agent.debug.events;

/**
 * The events that the agent sends to the controller, for the debugger.
 */
public class AgentDebugEventsEvent extends AgentDebugEvent {

    public AgentDebugEventsEvent(String name, Object... data) {
        super(name, data);
    }
}
