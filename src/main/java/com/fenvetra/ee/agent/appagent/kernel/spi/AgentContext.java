package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.AgentInfo;
import java.util.Map;

import com.fenvetra.ee.agent.appagent.kernel.OperationCall;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * What a service is given by the kernel: the kernel itself, the other started services and the
 * JVM's instrumentation. Callers name the kernel in several ways; each is {@link #getKernel()}.
 */
public interface AgentContext extends KernelContext {
    OperationCall getKernel();

    /** @return the started service of that class, or null */
    <T> T getService(Class<T> serviceClass);

    Instrumentation getInstrumentation();

    /** @return the scheduler that the services share */
    Scheduler getScheduler();

    default String getAgentDirectory() {
        return getKernel().getInstallDir();
    }

    default String getRuntimeDirectory() {
        return getKernel().getAgentRuntimeDir();
    }

    default String getNodeDirectoryName() {
        return getKernel().getNodeDirName();
    }

    default String getDataDirectory() {
        return getRuntimeDirectory() + File.separator + getNodeDirectoryName();
    }

    default Scheduler getConfiguration() {
        return getScheduler();
    }

    /** @return the name of the application that the controller knows this node under */
    default String getAppName() {
        return getKernel().getConfigManager().getIConfigChannel().getApplicationName();
    }

    /** @return the agent's warnings that are given once, as warning events */
    WarningRegistry getWarningRegistry();

    default WarningRegistry getEventService() {
        return getWarningRegistry();
    }

    /** @return the details that name this agent in its events */
    default Map<String, String> getAgentInfo() {
        return AgentInfo.getAgentId();
    }

    default OperationCall getAgent() {
        return getKernel();
    }

    default OperationCall getEnvironment() {
        return getKernel();
    }

    default OperationCall getAgentEnvironment() {
        return getKernel();
    }

    default OperationCall getAgentServices() {
        return getKernel();
    }

    default OperationCall getKernelServices() {
        return getKernel();
    }

    default OperationCall getServices() {
        return getKernel();
    }
}
