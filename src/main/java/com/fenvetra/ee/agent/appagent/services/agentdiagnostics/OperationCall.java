package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * The operation whose diagnostics a {@link DiagnosticsTask} logs.
 */
public class OperationCall {
}
