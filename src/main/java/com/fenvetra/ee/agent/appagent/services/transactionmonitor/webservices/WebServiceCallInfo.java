/*
 * Captures the operation, namespace and endpoint of an outgoing web-service call once, at
 * construction, by reading fields of the invoked object through reflection. An inner call object
 * is read first and handed to a WsdlReflectionAccessor for two names. The endpoint string is then
 * looked up on the invoked object under three candidate field names. The getters only return what
 * the constructor stored, passed through StringUtils.valueOrDefault with a null default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceCallInfo extends AbstractExitCall
{
	private static final String[]	strings;
	static Logger					logger;
	static
	{
		String[] values;
		String[] temp = new String[5];
		values = temp;
		values[0] = decodeString(prepareChars(""));
		values[1] = decodeString(prepareChars(""));
		values[2] = decodeString(prepareChars(""));
		values[3] = decodeString(prepareChars(""));
		values[4] = decodeString(prepareChars(""));
		strings = values;
		String loggerName = decodeString(prepareChars(""));
		logger = Logger.getLogger(loggerName);
	}
	/**
	 * These stay null if reflection throws, because the constructor catches ReflectionException2
	 * instead of rethrowing.
	 */
	String	operation;
	String	endpoint;
	String	namespace;
	protected WebServiceCallInfo(MethodExecutionEnvironment mee)
	{
		super(mee);
		try {
			Object invokedObject = mee.getInvokedObject();
			// A ReflectionException2 from any read in this block skips all later assignments; a
			// failure here leaves all three fields null.
			Object call = ReflectionUtil.getFieldValue(invokedObject, strings[0]);
			WsdlReflectionAccessor accessor = new WsdlReflectionAccessor(call);
			// operation takes the accessor's service name and namespace its endpoint name;
			// getServiceName later returns namespace.
			operation = accessor.getServiceName();
			namespace = accessor.getEndpointName();
			String[] fields = new String[] { strings[2], strings[4], strings[3] };
			// The three names are tried through getFieldValueByNames. The result is cast to
			// String, and a ClassCastException is not caught by the handler below.
			endpoint = (String) ReflectionUtil.getFieldValueByNames(invokedObject, fields);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append(getSourceName()).append(strings[1]).append(getOperationName()).append(strings[1]).append(
						getServiceName()).toString());
			}
		} catch (ReflectionException2 e) {
			// Suppressed exceptions are dropped silently; others are logged but not rethrown, so a
			// reflection failure does not fail construction.
			if (!e.isSuppressed()) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public String getOperationName()
	{
		return StringUtils.valueOrDefault(operation, null);
	}

	@Override
	public String getSourceName()
	{
		return StringUtils.valueOrDefault(endpoint, null);
	}

	@Override
	public String getServiceName()
	{
		return StringUtils.valueOrDefault(namespace, null);
	}
	/**
	 * A one-character string is XORed with 117 first; other lengths are unchanged.
	 */
	private static char[] prepareChars(String string)
	{
		char[] charArray = string.toCharArray();
		if (charArray.length == 1)
			charArray[0] ^= 117;
		return charArray;
	}

	/**
	 * XORs each char in place with a key cycling over five values by index and interns the result.
	 * For example, index 4 falls to the default case, key 117.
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
				key = 122;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 90;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 117;
				break;
			}
			temp[pos] = (char) (c ^ key);
		}
		return new String(encoded).intern();
	}
}
