package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;

import java.util.Collection;

/**
 * The agent's configuration: the services of the agent XML file, the channel to the controller,
 * and the listeners told when a service's properties, data or files change.
 */
public interface IConfigManager {
    void initialize(LifeCycleManager lifeCycleManager);

    IConfigurationChannel getIConfigChannel();

    ServiceDescriptors getServiceBootstapInfo();

    AgentConfigData getServiceConfig(String serviceName);

    void registerConfigDataChangeListener(String serviceName, ChannelListener listener);

    void registerConfigPropertyChangeListener(String serviceName, String pathName, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String serviceName, String[] path, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(String serviceName, Collection<String> paths, ServicePropertyListener listener);

    void registerConfigPropertyChangeListener(Object target);

    void registerAgentXMLConfigChangeListener(String name, ConfigElementHandler handler);

    void registerConfigFileChange(String fileName, ConfigFileChangeListener listener);

    String getNodeProperty(String property);

    String getAgentRuntimeDir();

    void shutdown();
}
