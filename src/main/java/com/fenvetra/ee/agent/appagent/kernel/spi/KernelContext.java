package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Where a service keeps the data of this node, and the scheduler it runs its tasks on.
 */
public interface KernelContext {
    /** @return the node's folder under the agent's runtime folder */
    String getDataDirectory();

    Scheduler getConfiguration();
}
