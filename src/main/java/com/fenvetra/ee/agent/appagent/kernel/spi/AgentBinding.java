package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.EventReporter;
import com.fenvetra.ee.agent.appagent.kernel.KernelContext;

/**
 * The service context as the kernel hands it on to the agent's own components.
 */
public interface AgentBinding extends AgentContext, KernelContext {
    default KernelContext getKernelContext() {
        return this;
    }

    /** @return the kernel's event reporter, which holds the common services */
    default EventReporter getCommonServicesProvider() {
        return getService(EventReporter.class);
    }
}
