/*
 * Reads one MBean attribute when called, so that a JmxDelegate can run the read in the MBean
 * server's context.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads an MBean attribute, for a {@link com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxDelegate}.
 */
class AttributeGetAction implements Callable<Object> {

	private final MBeanServer server;

	private final ObjectName target;

	private final String attribute;

	AttributeGetAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName target, String attribute) {
		this.server = server;
		this.target = target;
		this.attribute = attribute;
	}

	public Object call() throws Exception {
		// Returns the value as the server gives it; a failure is thrown by call to the delegate.
		return server.getAttribute(target, attribute);
	}
}
