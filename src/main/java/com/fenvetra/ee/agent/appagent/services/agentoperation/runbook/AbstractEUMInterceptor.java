package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxActionExecutor;
import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Base of the runbooks: reads the parameters of a requested operation and hands them to
 * {@link #execute}.
 */
public abstract class AbstractEUMInterceptor {

	protected final JmxActionExecutor executor;

	protected AbstractEUMInterceptor(JmxActionExecutor executor) {
		this.executor = executor;
	}

	protected abstract RunbookResult execute(String theRequestedFeature, Map<String, String> theParams,
			AppAgentOperation theJobDetails);

	protected abstract Logger getLogger();

	/**
	 * @return the value of the named parameter, or null (logged) if it is missing or empty
	 */
	protected String getParameter(String name, Map<String, String> theParams) {
		String value = theParams == null ? null : theParams.get(name);
		if (value == null || value.isEmpty()) {
			getLogger().error("Missing runbook parameter " + name);
			return null;
		}
		return value;
	}
}
