package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import java.lang.reflect.Method;

/**
 * Resolves the method that a JMX action calls.
 */
public abstract class AbstractExitInterceptor {

	public abstract Method getMethod();
}
