package com.appdynamics.apm.appagent.api.debug;

/**
 * The agent's in-process communicator, as the kernel hands it out.
 */
public interface IAgentCommunicator
{
}
