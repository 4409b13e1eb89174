package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Takes in the exit-call configuration that the controller sends for this agent.
 */
public interface ExitCallConfigReader {
}
