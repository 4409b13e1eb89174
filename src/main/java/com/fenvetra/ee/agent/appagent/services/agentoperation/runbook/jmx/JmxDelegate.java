package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import java.util.concurrent.Callable;

/**
 * Runs a JMX action in the context that the MBean server needs, such as its own security subject
 * or class loader.
 */
public interface JmxDelegate {

	Object perform(Callable<Object> action) throws Throwable;
}
