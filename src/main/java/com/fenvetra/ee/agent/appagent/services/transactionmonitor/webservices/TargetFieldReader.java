/*
 * Reads one named field from a wrapped object by reflection and returns it as a string. It returns
 * an empty string both when the field holds null and when the reflective read fails. The field
 * name, the log prefix and the logger name are all built in the static initializer through
 * toXorChars and decodeString, so they are ready before any instance is used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TargetFieldReader
{
	private static final Logger logger;
	private static final String logPrefix ;
	public static final String targetFieldName;

	Object target;

	public TargetFieldReader(Object target)
	{
		boolean previousFlag = AgentFlags.toggleFlag;
		this.target = null;
		this.target = target;

		// When toggleMode is nonzero, the shared AgentFlags.toggleFlag is set to the inverse of
		// the value read on entry.
		if (AgentFlags.toggleMode != 0)AgentFlags.toggleFlag = previousFlag ^ true;
	}

	public String getTargetValue()
	{
		String result;
		try
		{
			Object value = ReflectionUtil.getFieldValue(this.target, targetFieldName);

			if (value == null)
			{
				result = "";
			}
			else
			{
				result = String.valueOf(value);
			}
		} catch (ReflectionException2 e)
		{
			// A failure that the exception reports as already logged is not logged a second time;
			// either way the caller gets an empty string, not an exception.
			if (!e.isAlreadyLogged())
			{
				logger.warn(logPrefix + e.getMessage(), e);
			}

			result = "";
		}

		return result;
	}

	static
	{
		logPrefix = decodeString(toXorChars(""));

		targetFieldName = decodeString(toXorChars(""));

		logger = Logger.getLogger(decodeString(toXorChars("")));
	}
	private static char[] toXorChars(String a) {
		char[] arr = a.toCharArray();
		// Only one-character input gets this extra XOR before decodeString applies its five-key
		// cycle to every char.
		if (arr.length == 1) {
			arr[0] ^= 76;
		}
		return arr;
	}
	
	private static String decodeString(char[] arr) {
		for (int i = 0, l = arr.length; i < l; ++i) {
			int k;
			switch (i % 5) {
				case 0: k = 77; break;
				case 1: k = 1; break;
				case 2: k = 123; break;
				case 3: k = 74; break;
				default: k = 76;
			}
			arr[i] = (char) (arr[i] ^ k);
		}
		return new String(arr).intern();
	}
}
