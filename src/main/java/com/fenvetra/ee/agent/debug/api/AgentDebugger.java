package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;

/**
 * An agent debugger: a class named by a system property that the kernel loads at start and
 * hands itself to.
 */
public interface AgentDebugger {

    void init(IAgentKernel kernel);
}
