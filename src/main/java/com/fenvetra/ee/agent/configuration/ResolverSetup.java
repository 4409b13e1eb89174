package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.resolver.ResolverWaiter;

/**
 * How the agent waits for the controller's settings to be resolved before it starts.
 */
public class ResolverSetup {

    private final ResolverWaiter waiter;
    private final boolean waitRequired;

    public ResolverSetup(ResolverWaiter waiter, boolean waitRequired) {
        this.waiter = waiter;
        this.waitRequired = waitRequired;
    }

    public ResolverWaiter getWaiter() {
        return waiter;
    }

    public boolean isWaitRequired() {
        return waitRequired;
    }
}
