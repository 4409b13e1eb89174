package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A listener registered with the configuration channel under a service's name.
 */
public interface ChannelListener {
}
