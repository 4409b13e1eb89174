package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.util.org.apache.log4j.Level;

/**
 * Handles the errors that the agent's own code logs, suppressing those of failing rules.
 */
public interface IAgentErrorHandler {

    void safeHandleError(Object message, Throwable t, Level level);

    boolean safeIsHandleErrorAlreadyCalled();
}
