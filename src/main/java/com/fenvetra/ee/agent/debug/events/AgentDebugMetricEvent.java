package com.fenvetra.ee.agent.debug.events;

/**
 * Metric registration and sending, for the debugger.
 */
public class AgentDebugMetricEvent extends AgentDebugEvent {

    public AgentDebugMetricEvent(String name, Object... data) {
        super(name, data);
    }
}
