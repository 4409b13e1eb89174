/*
 * Writes one MBean attribute when called, so that a JmxDelegate can run the write in the MBean
 * server's context.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Sets an MBean attribute, for a {@link com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxDelegate}.
 */
class AttributeSetAction implements Callable<Object> {

	private final MBeanServer server;

	private final ObjectName target;

	private final Attribute attribute;

	AttributeSetAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName target, Attribute attribute) {
		this.server = server;
		this.target = target;
		this.attribute = attribute;
	}

	public Object call() throws Exception {
		server.setAttribute(target, attribute);
		// setAttribute returns nothing, so call always yields null to the delegate.
		return null;
	}
}
