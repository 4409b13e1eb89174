/*
 * Holds the operation, endpoint and namespace of a web-service request, read once in the
 * constructor from fields of the method's first argument. The operation field's value goes through
 * ObjectStringConverter.toLocalName, while endpoint and namespace are cast straight to String. The
 * getters return the stored values unchanged, including nulls left by a reflection failure.
 * toString prints all of them together with the target.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceRequestInfo2 extends AbstractExitCall
{
	private static final String[]	strings;

	static
	{
		String[] values;
		String[] temp = new String[7];
		values = temp;
		values[0] = decodeString(prepareChars(""));
		values[1] = decodeString(prepareChars(""));
		values[2] = decodeString(prepareChars(""));
		values[3] = decodeString(prepareChars(""));
		values[4] = decodeString(prepareChars(""));
		values[5] = decodeString(prepareChars(""));
		values[6] = decodeString(prepareChars(""));
		strings = values;

		String loggerName = decodeString(prepareChars(""));
		logger = Logger.getLogger(loggerName);
	}

	/**
	 * Assigned in the static block above; because this declaration has no initializer, coming
	 * after that block does not reset it.
	 */
	static Logger		logger;
	Object				target		= null;
	String				operation;
	String				endpoint;
	String				namespace;

	protected WebServiceRequestInfo2(MethodExecutionEnvironment mee)
	{
		super(mee);
		// Requires getParamValues to be non-null and non-empty; otherwise the constructor throws
		// before reaching the try block.
		target = mee.getParamValues()[0];
		try {
			// Read order decides what survives a failure. A ReflectionException2 on this first
			// read leaves all three fields null, while one on the namespace read leaves operation
			// and endpoint set.
			Object opFieldValue = ReflectionUtil.getFieldValue(target, strings[6]);

			operation = ObjectStringConverter.toLocalName(opFieldValue);
			endpoint = (String) ReflectionUtil.getFieldValue(target, strings[5]);
			namespace = (String) ReflectionUtil.getFieldValue(target, strings[4]);
		} catch (ReflectionException2 e) {
			if (!e.isSuppressed()) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public String getOperationName()
	{
		return operation;
	}

	@Override
	public String getSourceName()
	{
		return endpoint;
	}

	@Override
	public String getServiceName()
	{
		return namespace;
	}

	@Override
	public String toString()
	{
		// The counter is read before building and written back incremented by one only when
		// ControlFlags.mode is nonzero.
		int c = ControlFlags.counter;
		StringBuilder sb = new StringBuilder();

		// Fields are appended as-is, so a null value prints as "null" inside the quotes.
		sb.append(strings[3]).append(target).append(strings[1]).append(operation).append('\'');
		sb.append(strings[2]).append(endpoint).append('\'');
		sb.append(strings[0]).append(namespace).append('\'').append('}');
		if (ControlFlags.mode != 0) {
			ControlFlags.counter = (c + 1);
		}
		return sb.toString();
	}

	/**
	 * A one-character string is XORed with 36 first; empty and longer strings pass through
	 * unchanged.
	 */
	private static char[] prepareChars(String string)
	{
		char[] charArray = string.toCharArray();
		if (charArray.length == 1)
			charArray[0] ^= 36;
		return charArray;
	}

	/**
	 * XORs each char in place with a key chosen by index mod 5 and returns the interned string.
	 * For example, index 5 wraps to case 0, key 68.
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
				key = 68;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 36;
				break;
			}
			temp[pos] = (char) (c ^ key);
		}
		return new String(encoded).intern();
	}
}
