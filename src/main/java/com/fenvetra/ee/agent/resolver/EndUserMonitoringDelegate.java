package com.fenvetra.ee.agent.resolver;

/**
 * One source of the agent's controller settings (a probe), asked by {@link ResolverWaiter}:
 * which kinds of value it can provide, which it has found so far, and the values.
 */
public interface EndUserMonitoringDelegate {
    /** Looks for the values once; called again until they are found. */
    void probe() throws Exception;

    boolean providesUsername();

    boolean providesConfig();

    boolean providesOptions();

    boolean providesCredentials();

    boolean providesKeys();

    boolean hasUsername();

    boolean hasConfig();

    boolean hasOptions();

    boolean hasCredentials();

    boolean hasKeys();

    String getUsername();

    ResolverConfig getConfig();

    AgentOptions getOptions();

    ResolverCredentials getCredentials();

    String[] getKeys();
}
