package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.OperationCall;

/**
 * The agent kernel that the start creates: it loads the configuration and starts the services.
 */
public interface IAgentKernel extends IKernel, OperationCall {
    void start() throws KernelStartException;

    LifeCycleManager getLifeCycleManager();
}
