package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;

import java.lang.instrument.Instrumentation;

/**
 * The host of the services: the JVM's instrumentation and the agent's configuration.
 */
public interface OperationCall extends IKernel {
    Instrumentation getInstrumentation();

    IConfigManager getConfigManager();

    String getAgentRuntimeDir();

    String getNodeDirName();

    String getLogsDir();

    LifeCycleManager getLifeCycleManager();
}
