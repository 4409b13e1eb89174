package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The service context as the kernel hands it on to the agent's own components.
 */
public interface AgentBinding extends AgentContext {
}
