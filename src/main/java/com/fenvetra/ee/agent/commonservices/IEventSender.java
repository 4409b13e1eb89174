package com.fenvetra.ee.agent.commonservices;

/**
 * Sends a batch of the agent's events to the controller.
 */
public interface IEventSender {
    /** @return false if the batch could not be sent and should be kept */
    boolean sendRequest(EventRequest request);

    boolean isAgentEnabled();
}
