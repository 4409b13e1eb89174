package com.fenvetra.ee.agent.resolver;

/**
 * Told the node name that an {@link IdentityResolver} settled on.
 */
public interface ResolverListener {
    void onIdentityResolved(String name);
}
