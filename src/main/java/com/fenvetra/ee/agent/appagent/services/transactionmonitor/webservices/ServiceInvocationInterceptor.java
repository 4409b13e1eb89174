/*
 * Builds a new ExitCallNaming on each method entry and hands it to the base class both as the call
 * context and wrapped in a UriResolver as the exit-call match. When WebServiceExitCall reports
 * discovery as present, it reflectively reads a field of the invoked object and checks whether
 * that object's class name contains a marker string. For such calls, if the second parameter's
 * class has no cached name, the call is only logged at debug level. The callContext field links
 * onMethodBegin to the two factory methods, so it must be set before they run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceInvocationInterceptor extends AbstractExitCallInterceptor
{
	private static final String[]	strings;
	private static final Logger		logger;
	/**
	 * Replaced on every onMethodBegin and returned by createCallContext; it stays null until the
	 * first entry.
	 */
	ExitCallNaming					callContext	= null;
	static
	{
		String[] values;
		String[] temp = new String[6];
		values = temp;
		values[0] = decodeString(prepareChars(""));
		values[1] = decodeString(prepareChars(""));
		values[2] = decodeString(prepareChars(""));
		values[3] = decodeString(prepareChars(""));
		values[4] = decodeString(prepareChars(""));
		values[5] = decodeString(prepareChars(""));
		strings = values;
		String loggerName = decodeString(prepareChars(""));
		logger = Logger.getLogger(loggerName);
	}

	@Override
	public void onMethodBegin(MethodExecutionEnvironment env)
	{
		// The control flag decides whether the debug branch still forwards to the base class and
		// whether execution continues past the discovery block.
		boolean bool = ControlFlags.branchFlag;
		callContext = new ExitCallNaming(env);
		if (WebServiceExitCall.isDiscoveryPresent()) {
			boolean isAxis1Call = false;
			// A reflection failure leaves isAxis1Call false, so the call takes the normal
			// forwarding path; suppressed failures are not logged.
			try {
				Object invokedObject = env.getInvokedObject();
				Object methodCall = ReflectionUtil.readFieldValue(invokedObject, strings[4]);
				isAxis1Call = methodCall != null && methodCall.getClass().getName().contains(strings[1]);
			} catch (ReflectionException2 e) {
				if (!e.isSuppressed()) {
					logger.error(strings[2], e);
				}
			}
			// such calls are only passed on when the second parameter's class has a cached name
			if (isAxis1Call && env.getParamValues() != null && env.getParamValues().length >= 2 && callContext.getCachedClassName(env.getParamValues()[1]
					.getClass()) == null) {
				if (logger.isDebugEnabled()) {
					logger.debug(strings[3]);
					if (bool) {
						super.onMethodBegin(env);
					}
				}
			} else {
				super.onMethodBegin(env);
			}
			// With the flag clear, the discovery path ends here and never reaches the call below.
			if (!bool) {
				return;
			}
		}
		super.onMethodBegin(env);
	}

	@Override
	public String getName()
	{
		return strings[5];
	}

	public String getDescription()
	{
		return strings[0];
	}

	@Override
	protected ExitCallMatch createExitCall(MethodExecutionEnvironment mee, CallContext callInfo)
	{
		// Uses the field rather than callInfo, so it wraps the naming built by the latest
		// onMethodBegin.
		return new UriResolver(mee, callContext);
	}

	@Override
	protected CallContext createCallContext(MethodExecutionEnvironment mee)
	{
		return callContext;
	}
	/**
	 * A one-character string is XORed with 14 first; other lengths are left as they are.
	 */
	private static char[] prepareChars(String string)
	{
		char[] charArray = string.toCharArray();
		if (charArray.length == 1)
			charArray[0] ^= 14;
		return charArray;
	}

	/**
	 * Each char is XORed in place with a key chosen by index mod 5, and the result is interned.
	 * For example, index 6 gives 6 % 5 = 1 and uses key 29.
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
				key = 20;
				break;
			case 1:
				key = 29;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 14;
				break;
			}
			temp[pos] = (char) (c ^ key);
		}
		return new String(encoded).intern();
	}
}
