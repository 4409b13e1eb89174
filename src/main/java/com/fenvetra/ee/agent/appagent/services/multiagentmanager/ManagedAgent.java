package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Marks the parts of the multi-agent manager: the manager itself and the bootstrap of each agent it runs.
 */
public interface ManagedAgent {
}
