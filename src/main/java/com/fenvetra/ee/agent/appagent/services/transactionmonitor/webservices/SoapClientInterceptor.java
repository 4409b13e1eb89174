/*
 * For each intercepted method, builds a WebServiceCallInfo as the call context and wraps it in a
 * RestResourceNameInterceptor as the exit-call match. The name and description are fixed strings
 * set once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

public class SoapClientInterceptor extends AbstractExitCallInterceptor
{
	/**
	 * Interceptor name
	 */
	private final static String	name;

	/**
	 * Interceptor description
	 */
	private final static String	description;

	static
	{
		description = decodeString("".toCharArray());
		name = decodeString("".toCharArray());
	}

	@Override
	protected CallContext createCallContext(MethodExecutionEnvironment mee)
	{
		return new WebServiceCallInfo(mee);
	}

	@Override
	protected ExitCallMatch createExitCall(MethodExecutionEnvironment mee, CallContext callInfo)
	{
		// The cast matches the WebServiceCallInfo that createCallContext here returns; any other
		// CallContext passed in would throw ClassCastException.
		return new RestResourceNameInterceptor(mee, (WebServiceCallInfo) callInfo);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * XORs each char in place with a key picked by index mod 5 and returns the interned string.
	 * For example, index 3 uses key 116. Unlike the sibling classes, there is no separate
	 * single-character step.
	 */
	private static String decodeString(char[] code)
	{
		int len = code.length;
		char[] encoded = code;
		for (int idx = 0; (len = len) > idx; idx++) {
			char[] temp = encoded;
			int pos = idx;
			char c = temp[pos];
			int key;
			switch (idx % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 116;
				break;
			default:
				key = 92;
				break;
			}
			temp[pos] = (char) (c ^ key);
		}
		return new String(encoded).intern();
	}
}
