package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Set;

/**
 * What the kernel needs to start one service: its configuration and the services it depends on.
 */
public class ServiceDescriptor {
    private final AgentConfigData config;

    public ServiceDescriptor(AgentConfigData config) {
        this.config = config;
    }

    public AgentConfigData getConfig() {
        return config;
    }

    public Set<String> getRequiredServices() {
        return config.getRequiredServices();
    }

    public Set<String> getOptionalServices() {
        return config.getOptionalServices();
    }
}
