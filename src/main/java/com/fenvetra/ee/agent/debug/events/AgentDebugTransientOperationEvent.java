package com.fenvetra.ee.agent.debug.events;

/**
 * The match-point configuration that a transient operation applied, for the debugger.
 */
public class AgentDebugTransientOperationEvent extends AgentDebugEvent {

    public AgentDebugTransientOperationEvent(String name, Object... data) {
        super(name, data);
    }
}
