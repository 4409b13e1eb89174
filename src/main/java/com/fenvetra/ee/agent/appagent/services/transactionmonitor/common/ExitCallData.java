package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The state that a framework's interceptors keep on the running request between the start and the end
 * of its exit call (a database command, a response being written), until the end takes it back.
 */
public interface ExitCallData {
}
