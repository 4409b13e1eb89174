package com.fenvetra.ee.agent.resolver;

/**
 * Finds the node's name by itself when the controller leaves it to the agent: the name given, else
 * one built from the application's main class, the host and the order of the ports it listens on.
 */
public interface IdentityResolver {
    void setTertiaryId(String id);

    void normalizeIdentifiers();

    void setListener(ResolverListener listener);

    void start();

    boolean tryResolve();

    String getTertiaryValue();
}
