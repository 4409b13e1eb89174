/*
 * Reads one String field and one int field of an arbitrary object by reflection and returns both
 * as text, using fallbacks instead of throwing. The field names come from a fixed table.
 * Reflection failures that the exception does not mark as ignorable are logged as warnings through
 * the caller's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectionFieldReader
{
	public static final String EMPTY_VALUE = decodeString(decodeChars(""));
	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
	
	/**
	 * Returns the field value, or the fallback text from the table when the field is null or could
	 * not be read.
	 */
	public static String readString(Object obj, Logger logger)
	{
		String fieldName = strings[2];
		String value = null;
		try
		{
			value = (String) ReflectionUtil.readField(obj, fieldName);
		}
		catch (ReflectionException2 ref)
		{
			if (!ref.isIgnorable())
			{
				logger.warn(strings[0]+"" + 
						ref.getMessage(),
						ref.getCause());
			}
		}
		value = (value != null ? value : strings[1]);

		return value;
	}

	/**
	 * Returns the int field as decimal text, or "-1" when the read throws ReflectionException2.
	 */
	public static String readIntAsString(Object obj, Logger logger)
	{
		String fieldName = strings[4];
		int value = -1;

		try
		{
			value = (Integer) ReflectionUtil.readField(obj, fieldName);
		}
		catch (ReflectionException2 ref)
		{
			if (!ref.isIgnorable())
			{
				logger.warn(strings[3]+"" + 
						ref.getMessage(),
						ref.getCause());
			}
		}
		return String.valueOf(value);
	}

/**
 * Unlike the other helpers in this package, a one-character input gets no extra XOR here.
 */
private static char[] decodeChars(String s) {
	char[] chars = s.toCharArray();
	return chars;
}
/**
 * XORs each character with a five-key cycle by index, then interns the result.
 */
private static String decodeString(char[] chars) {
	int len;
	for (int i=0, a=((len=chars.length)>i?40:0); 
		 len>i; 
		 chars[i] = (char)(chars[i++]^a),a=i%5<2? i%5<1? 40 :109 :i%5<3? 111 :i%5<4? 102 : 21
	);
	return new String(chars).intern();
}
}
