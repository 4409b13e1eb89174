package com.fenvetra.ee.agent.appagent.kernel.boot;

/**
 * What the parts of the agent ask of the way the agent was started.
 */
public interface AgentBootExtension {

    /** Whether the agent is still starting inside the JVM's premain, before the application runs. */
    boolean isInPreMain();
}
