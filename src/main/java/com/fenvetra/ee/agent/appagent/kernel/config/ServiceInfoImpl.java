/*
 * Holds a dynamic service's info and its config data in one object. The constructor hands
 * everything but the jar path to AgentConfigData, and getConfig returns this same instance.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;

import java.util.Map;
import java.util.Set;

/**
 * A dynamic service's configuration (main class and the properties of its folder) and its jar.
 */
public class ServiceInfoImpl extends AgentConfigData implements ServiceInfo {
    private final String jarPath;

    public ServiceInfoImpl(String name, String mainClass, String parentJar, String dependencyJar,
                           Map<String, String> properties, Set<String> requiredServices, Set<String> optionalServices,
                           ConfigDataSource configDataSource, String jarPath) {
        // AgentConfigData takes the required and optional sets before the properties, the reverse
        // of this constructor's order.
        super(name, mainClass, parentJar, dependencyJar, requiredServices, optionalServices, properties, configDataSource);
        this.jarPath = jarPath;
    }

    public AgentConfigData getConfig() {
        return this;
    }

    public String getJarPath() {
        return jarPath;
    }
}
