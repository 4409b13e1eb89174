package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.resolver.ResolverCredentials;

/**
 * The agent's runtime state shared by its parts: the credentials for the controller and whether
 * the agent may report at all (off with the system property {@value #DISABLED_PROPERTY}).
 */
public final class AgentRuntime {
    public static final String DISABLED_PROPERTY = "fenvetra.agent.disabled";
    private static final AgentRuntime INSTANCE = new AgentRuntime();

    private volatile ResolverCredentials credentials;

    private AgentRuntime() {
    }

    public static AgentRuntime getInstance() {
        return INSTANCE;
    }

    public void setCredentials(ResolverCredentials credentials) {
        this.credentials = credentials;
    }

    public ResolverCredentials getCredentials() {
        return credentials;
    }

    public boolean isEnabled() {
        return !Boolean.getBoolean(DISABLED_PROPERTY);
    }
}
