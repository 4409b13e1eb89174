package com.fenvetra.ee.agent.debug;

/**
 * Marks the agent's objects that an attached debugger may receive in its events.
 */
public interface AgentDebugSerializable {
}
