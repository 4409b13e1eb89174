package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * A dynamic service found in its folder: its configuration and the jar that holds it.
 */
public interface ServiceInfo {
    AgentConfigData getConfig();

    String getJarPath();
}
