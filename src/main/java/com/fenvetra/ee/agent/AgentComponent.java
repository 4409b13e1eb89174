package com.fenvetra.ee.agent;

/**
 * Marks a part of the agent that the controller can ask to run, such as a runbook.
 */
public interface AgentComponent {
}
