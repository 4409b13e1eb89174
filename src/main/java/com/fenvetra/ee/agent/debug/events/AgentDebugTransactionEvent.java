package com.fenvetra.ee.agent.debug.events;

/**
 * A business transaction registered, found or dropped, for the debugger.
 */
public class AgentDebugTransactionEvent extends AgentDebugEvent {

    public AgentDebugTransactionEvent(String name, Object... data) {
        super(name, data);
    }
}
