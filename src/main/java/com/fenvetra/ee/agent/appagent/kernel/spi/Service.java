package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;

/**
 * A service of the agent, loaded and started by the kernel from the agent XML file's service list.
 */
public interface Service extends KernelComponent {
    String getName();

    void setServiceContext(AgentContext context);

    void configure(AgentConfigData config) throws AppAgentException;

    void start() throws ServiceStartException;

    void allServicesStarted();

    void stop() throws ServiceStopException;

    void hotEnable();

    void hotDisable();
}
