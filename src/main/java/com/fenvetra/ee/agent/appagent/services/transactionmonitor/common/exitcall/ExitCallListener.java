package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Takes part in the agent's exchange with the controller about exit calls: it writes the
 * unresolved calls into a request and takes in the resolutions that come back.
 */
public interface ExitCallListener {
}
