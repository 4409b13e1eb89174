package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.ComponentId;

/**
 * The agent's registration as the kernel hands it to its delegate: whether the agent is active and
 * the identity of its node.
 */
public class AgentSettings {
    private final boolean active;
    private final ComponentId identity;

    public AgentSettings(boolean active, ComponentId identity) {
        this.active = active;
        this.identity = identity;
    }

    public boolean isActive() {
        return active;
    }

    public ComponentId getIdentity() {
        return identity;
    }
}
