package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

/**
 * The JMX actions that a runbook can request, by their parameter names.
 */
public enum JMXActionOperation {
	ADD("add"), SUBTRACT("subtract"), SET("set"), INVOKE("invoke");

	private final String name;

	JMXActionOperation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
