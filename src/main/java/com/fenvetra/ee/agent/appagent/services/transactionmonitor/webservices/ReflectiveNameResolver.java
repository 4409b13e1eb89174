/*
 * Reads service, endpoint, port, operation and owner names from an arbitrary target by calling its
 * methods reflectively by name. Each getter catches ReflectionException2, logs a warning unless
 * the exception is silent, and returns an empty string instead of throwing. getAddress alone
 * always throws. getNamespace is simply the port name, and getServiceName falls back to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveNameResolver implements ReflectiveNameSource {
	private static final Logger logger = Logger.getLogger(ReflectiveNameResolver.xorDecode(ReflectiveNameResolver.toXorChars("")));
	public static final String innerNameKey = xorDecode(toXorChars(""));
	public static final String ownerNameKey = xorDecode(toXorChars(""));
	public static final String dispatchName = xorDecode(toXorChars(""));
	public static final String methodKey = xorDecode(toXorChars(""));
	public static final String directKey = xorDecode(toXorChars(""));
	public static final String nameKey = xorDecode(toXorChars(""));
	public static final String fallbackKey = xorDecode(toXorChars(""));
	public static final String targetKey = xorDecode(toXorChars(""));
	public static final String wrapperKey = xorDecode(toXorChars(""));
	/**
	 * Built once from dispatchName at class init and shared by all instances. It is the single
	 * String argument passed in getOperationName.
	 */
	private static final Object[] methodArgs = new Object[]{dispatchName};
	private Object target;
	private static final String[] strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

	public ReflectiveNameResolver(Object target) {
		this.target = target;
	}

	public String getServiceName() {
		try {
			// Three chained calls run in order: the target, then the wrapper it returns, then the
			// inner object whose name is read. A null name falls back to the port name.
			Object wrapper = ReflectionUtil.callMethod(target, targetKey);
			Object inner = ReflectionUtil.callMethod(wrapper, directKey);
			String name = (String) ReflectionUtil.callMethod(inner, innerNameKey);
			return name != null ? name : this.getNamespace();
		} catch (ReflectionException2 ex) {
			if (!ex.isSilent()) {
				logger.warn(strings[3] + ex.getMessage(), ex);
			}

			return "";
		}
	}

	public String getNamespace() {
		return this.getPortName();
	}

	public String getEndpointName() {
		try {
			Object wrapper = ReflectionUtil.callMethod(target, wrapperKey);
			// A null wrapper yields an empty string. A null name returned by the wrapper is passed
			// back as null.
			return null == wrapper ? "" : (String) ReflectionUtil.callMethod(wrapper, innerNameKey);
		} catch (ReflectionException2 ex) {
			if (!ex.isSilent()) {
				logger.warn(strings[4] + ex.getMessage(), ex);
			}

			return "";
		}
	}

	public String getAddress() {
		throw new UnsupportedOperationException();
	}

	public String getPortName() {
		try {
			// The reflective result is returned as is, so a null name comes back null.
			String name = (String) ReflectionUtil.callMethod(target, nameKey);
			return name;
		} catch (ReflectionException2 ex) {
			if (!ex.isSilent()) {
				logger.warn(strings[0] + ex.getMessage(), ex);
			}

			return "";
		}
	}

	public String getOperationName() {
		try {
			// Calls the method named methodKey with one String parameter type and the shared
			// methodArgs as its argument.
			String name = (String) ReflectionUtil.callMethodWithArgs(target, methodKey, ReflectionFlags.STRING_PARAM_TYPES, methodArgs);
			return name;
		} catch (ReflectionException2 ex) {
			if (!ex.isSilent()) {
				logger.warn(strings[1] + ex.getMessage(), ex);
			}

			return "";
		}
	}

	public String resolveOwnerName() {
		// Starts empty, so a null wrapper, a null owner name or a caught exception all end in an
		// empty string.
		Object owner = "";

		try {
			Object wrapper = ReflectionUtil.callMethod(target, wrapperKey);
			if (wrapper != null) {
				owner = (String) ReflectionUtil.callMethod(wrapper, ownerNameKey);
				if (owner == null) {
					owner = "";
				}
			}
		} catch (ReflectionException2 ex) {
			if (!ex.isSilent()) {
				logger.warn(strings[2] + ex.getMessage(), ex);
			}
		}

		return (String) owner;
	}

	private static char[] toXorChars(String orig) {
		char[] chars = orig.toCharArray();
		if (chars.length == 1) {
			char[] buffer = chars;
			// A one-char input gets an extra XOR with 11 before xorDecode applies its own
			// per-index key.
			buffer[0] = (char) (buffer[0] ^ 11);
		}

		return chars;
	}

	// Decodes an XOR-obfuscated string constant.
	private static String xorDecode(char[] chars) {
		int n = chars.length;

		while (true) {
			char[] buffer = chars;
			int length = n;

			for (int index = 0; index < length; ++index) {
				char c = buffer[index];
				// Each char is XORed with a key chosen by index mod 5, in place, then the result
				// is interned.
				buffer[index] = (char) (c ^ (index % 5 == 0 ? 7 : (index % 5 == 1 ? 26 : (index % 5 == 2 ? 28 : (index % 5 == 3 ? 106 : 11)))));
			}

			return (new String(chars)).intern();
		}
	}
}
