package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/**
 * What a service is given by the kernel: the kernel itself, the other started services and the
 * JVM's instrumentation. Callers name the kernel in several ways; each is {@link #getKernel()}.
 */
public interface AgentContext {
    IAgentKernel getKernel();

    /** @return the started service of that class, or null */
    <T> T getService(Class<T> serviceClass);

    Instrumentation getInstrumentation();

    default IAgentKernel getAgent() {
        return getKernel();
    }

    default IAgentKernel getEnvironment() {
        return getKernel();
    }

    default IAgentKernel getAgentEnvironment() {
        return getKernel();
    }

    default IAgentKernel getAgentServices() {
        return getKernel();
    }

    default IAgentKernel getKernelServices() {
        return getKernel();
    }
}
