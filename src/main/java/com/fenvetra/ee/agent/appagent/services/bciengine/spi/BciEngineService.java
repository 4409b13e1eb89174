package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * The engine as the agent's services see it; as a kernel service it is switched off and on
 * with the agent.
 */
public interface BciEngineService extends AgentContext, BciEngineContext, Service {

    /** Logs the bindings in force and the classes they instrument. */
    void verifyConfiguration();
}
