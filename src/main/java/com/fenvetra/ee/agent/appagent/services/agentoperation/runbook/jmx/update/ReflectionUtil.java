package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Marks the bounded add and subtract helpers of one boxed number type.
 */
public interface ReflectionUtil {
}
