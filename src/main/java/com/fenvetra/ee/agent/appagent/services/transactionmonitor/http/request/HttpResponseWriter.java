package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * Writes the agent's request details back into a container's request object.
 */
public interface HttpResponseWriter {
}
