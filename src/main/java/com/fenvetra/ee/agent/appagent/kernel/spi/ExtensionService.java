package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service that extensions of the agent provide; the kernel switches it on and off with the
 * other hot-switchable services.
 */
public interface ExtensionService extends Service {
}
