package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The engine as the agent's services see it.
 */
public interface BciEngineService extends AgentContext, BciEngineContext {

    /** Logs the bindings in force and the classes they instrument. */
    void verifyConfiguration();
}
