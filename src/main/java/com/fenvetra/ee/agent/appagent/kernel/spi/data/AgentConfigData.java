/*
 * Holds one service's configuration. Every field is final and set once by the constructor, and
 * each getter returns the stored reference, so the sets and the map are the same objects the
 * caller passed in, not copies.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Map;
import java.util.Set;

/**
 * The configuration of one service from the agent XML file: its class, the jars it is loaded from,
 * the services it needs, its properties and its configuration data.
 */
public class AgentConfigData {
    private final String name;
    private final String className;
    private final String parentJar;
    private final String dependencyJar;
    /**
     * Required and optional dependencies are kept as separate sets, and ServiceDescriptor reads
     * both through this object.
     */
    private final Set<String> requiredServices;
    private final Set<String> optionalServices;
    private final Map<String, String> properties;
    private final ConfigDataSource configDataSource;

    /**
     * No argument is checked here, so a null reaches its getter unchanged.
     */
    public AgentConfigData(String name, String className, String parentJar, String dependencyJar,
                           Set<String> requiredServices, Set<String> optionalServices,
                           Map<String, String> properties, ConfigDataSource configDataSource) {
        this.name = name;
        this.className = className;
        this.parentJar = parentJar;
        this.dependencyJar = dependencyJar;
        this.requiredServices = requiredServices;
        this.optionalServices = optionalServices;
        this.properties = properties;
        this.configDataSource = configDataSource;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    /** @return the main class of a dynamic service: {@link #getClassName()} */
    public String getMainClass() {
        return getClassName();
    }

    public String getParentJar() {
        return parentJar;
    }

    public String getDependencyJar() {
        return dependencyJar;
    }

    public Set<String> getRequiredServices() {
        return requiredServices;
    }

    public Set<String> getOptionalServices() {
        return optionalServices;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public ConfigDataSource getConfigDataSource() {
        return configDataSource;
    }

    /**
     * An alias of getConfigDataSource; both names return the same object.
     */
    public ConfigDataSource getConfigSource() {
        return getConfigDataSource();
    }
}
