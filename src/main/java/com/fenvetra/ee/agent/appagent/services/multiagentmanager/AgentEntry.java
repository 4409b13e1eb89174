package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * The entry class of an application driver that a managed agent runs.
 */
public interface AgentEntry {

    void initialize(String nodeName, AgentId agentId, String installDir);

    void shutdown();
}
