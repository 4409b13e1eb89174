/*
 * Builds a node's resolver setup from a new waiter holding exactly one check, the one the given
 * resolver factory creates, and always marks the wait as required, logging the application and
 * node it waits for.
 */
package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.ResolverFactory;
import com.fenvetra.ee.agent.resolver.ResolverWaiter;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Builds the {@link ResolverSetup} of a node: a waiter that probes the resolver factory's check.
 */
public final class ResolverSetupFactory {

    private ResolverSetupFactory() {
    }

    public static ResolverSetup create(AgentLogger log, String applicationName, ResolverFactory factory,
                                       String nodeName) {
        ResolverWaiter waiter = new ResolverWaiter();
        waiter.addCheck(factory.createCheck());
        // The logger may be null; then nothing is logged and the setup is built the same way.
        if (log != null && log.isDebugEnabled()) {
            log.debug("Waiting for the controller settings of " + applicationName + "/" + nodeName);
        }
        return new ResolverSetup(waiter, true);
    }
}
