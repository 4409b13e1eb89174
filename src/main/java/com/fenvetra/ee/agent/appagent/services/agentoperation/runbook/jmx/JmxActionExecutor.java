package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

/**
 * Executes the JMX actions of a runbook.
 */
public class JmxActionExecutor {
}
