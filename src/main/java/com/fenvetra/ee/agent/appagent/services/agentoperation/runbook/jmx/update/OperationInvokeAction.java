/*
 * Calls one MBean operation when called, so that a JmxDelegate can run the call in the MBean
 * server's context.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Invokes an MBean operation, for a {@link com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxDelegate}.
 */
class OperationInvokeAction implements Callable<Object> {

	private final MBeanServer server;

	private final ObjectName target;

	private final String operation;

	/**
	 * The caller's arrays are kept as they are, not copied.
	 */
	private final Object[] params;

	private final String[] signature;

	OperationInvokeAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName target, String operation,
			Object[] params, String[] signature) {
		this.server = server;
		this.target = target;
		this.operation = operation;
		this.params = params;
		this.signature = signature;
	}

	public Object call() throws Exception {
		// Returns the operation's return value; a failure is thrown by call to the delegate.
		return server.invoke(target, operation, params, signature);
	}
}
