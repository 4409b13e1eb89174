package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.OperationResult;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The JMX actions of a runbook: bounded add and subtract, set of an attribute, and operation call.
 */
public interface ServletEUMInterceptor {

	OperationResult add(MBeanServer server, ObjectName target, String attribute, Object stepValue, Object maxValue);

	OperationResult subtract(MBeanServer server, ObjectName target, String attribute, Object deltaValue, Object minValue);

	OperationResult setAttribute(MBeanServer server, ObjectName target, String attribute, Object newValue);

	OperationResult invoke(MBeanServer server, ObjectName target, String operation, Object[] params, String[] signature);
}
