package com.fenvetra.ee.agent.debug.events;

/**
 * The top transactions that the stats reporter selected, for the debugger.
 */
public class AgentDebugTSSEvent extends AgentDebugEvent {

    public AgentDebugTSSEvent(String name, Object... data) {
        super(name, data);
    }
}
