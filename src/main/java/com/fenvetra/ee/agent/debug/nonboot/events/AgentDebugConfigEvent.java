package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

/**
 * A configuration change of the agent, for the debugger.
 */
public class AgentDebugConfigEvent extends AgentDebugEvent {

    public AgentDebugConfigEvent(String name, Object... data) {
        super(name, data);
    }
}
