package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

/**
 * Sends debug events to the listeners of an attached debugger.
 */
public interface DebugEventSender {

    void addListener(AgentDebugListener listener);

    void onEvent(AgentDebugEvent event);
}
