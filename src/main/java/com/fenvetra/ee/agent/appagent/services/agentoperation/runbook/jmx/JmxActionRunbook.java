/*
 * Checks a JMX action request. execute reads the type, id and action name from the parameters in
 * that order and fails at the first one missing. The SET action also needs an input value. When
 * every needed value is present, buildResult returns a success result with one output entry.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.AgentComponent;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.AbstractEUMInterceptor;
import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Runbook for JMX actions. It checks the parameters of the requested operation
 * and fails when a required one is missing; a set action also needs its input
 * value.
 */
public class JmxActionRunbook extends AbstractEUMInterceptor implements AgentComponent {
	
	private static final Logger logger;
	
	/**
	 * Keys are looked up by position: 4 is the type, 3 the id, 1 the action name, 2 the input
	 * value and 0 the output key.
	 */
	private static final String[] paramNames = {decrypt(decryptChars("")),
		decrypt(decryptChars("")), decrypt(decryptChars("")), decrypt(decryptChars("")),
		decrypt(decryptChars(""))};
	static {
		logger = Logger.getLogger(decrypt(decryptChars("")));
	}
	
	/**
	 * Creates a new JmxActionRunbook.
	 */
	public JmxActionRunbook() {
		super(new JmxActionExecutor());
	}
	
	@Override
	protected RunbookResult execute(String theRequestedFeature, Map<String, String> theParams, AppAgentOperation theJobDetails) {
		String type;
		if ((type = getParameter(paramNames[4], theParams)) == null) {
			return RunbookResult.failure();
		}
		String id;
		if ((id = getParameter(paramNames[3], theParams)) == null) {
			return RunbookResult.failure();
		}
		String actionName;
		if ((actionName = getParameter(paramNames[1], theParams)) == null) {
			return RunbookResult.failure();
		}
		String inputData = null;
		// Because of short-circuit evaluation the input key is read only for the set action; for
		// any other action inputData stays null.
		if (actionName.equals(JMXActionOperation.SET.getName()) && (inputData = getParameter(paramNames[2], theParams)) == null) {
			return RunbookResult.failure();
		}
		return buildResult(type, id, actionName, inputData);
	}
	
	private RunbookResult buildResult(String type, String id, String actionName, String inputData) {
		final RunbookResult result = RunbookResult.success();
		result.getOutputs().put(paramNames[0], "");
		return result;
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	/**
	 * A one-char input is XORed with 0x73 here, and decrypt then XORs index 0 with 0x43, so the
	 * net key is 0x73 ^ 0x43 = 0x30.
	 */
	private static char[] decryptChars(String s) {
		char[] data = s.toCharArray();
		if (data.length == 1) {
			data[0] ^= 0x73;
		}
		return data;
	}
	
	/**
	 * Each char is XORed in place with a key picked by its index mod 5, so index 7 uses 0x6e.
	 */
	private static String decrypt(char[] data) {
		for (int i = 0, d = data.length; i < d; ++i)
			data[i] ^= (char)(
				(i % 5) == 0        ? 0x43 :
				(i % 5) == 1        ? 0x5d :
				(i % 5) == 2        ? 0x6e :
				(i % 5) == 3        ? 0x19 :
				0x73);
		return new String(data).intern();
	}
}
