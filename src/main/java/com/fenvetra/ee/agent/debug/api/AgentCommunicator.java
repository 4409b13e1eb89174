package com.fenvetra.ee.agent.debug.api;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

/**
 * The in-process communicator that the kernel hands to the application-side agent API.
 */
public class AgentCommunicator implements IAgentCommunicator {
}
