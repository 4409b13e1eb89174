/*
 * Builds an exit-call record for an intercepted member by reading values reflectively from the
 * invocation object given to create. create walks from invocationInfo to a member object and then
 * to a name object. The owner and method name are their toString values, and the descriptor and
 * flags are looked up on the name object with two candidate keys each. Any failure is logged and
 * becomes a null return, so callers must check for null. Lookup keys and log messages are strings
 * decoded in static initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Exit call details.
 */
public class MemberInfo extends ExitCall {
	private String ownerName;
	private String methodName;
	private String descriptor;
	private int flags;

	/**
	 * Private, so instances come only from create, which always supplies all four values.
	 */
	private MemberInfo(ExitCallInterceptor interceptor,
			String methodName, String ownerName, String descriptor, int flags) {
		super(interceptor);
		this.methodName = methodName;
		this.ownerName = ownerName;
		this.descriptor = descriptor;
		this.flags = flags;
	}

	/**
	 * Returns a MemberInfo for an invocation interceptor, or <code>null</code>
	 * if it cannot be created.
	 */
	public static MemberInfo create(ExitCallInterceptor interceptor,
			Object invocationInfo) {
		try {
			Object memberObj = ReflectionUtil.getValue(invocationInfo, strings[2]);
			// A null value at either reflective step throws NullPointerException on toString,
			// which the generic catch below logs.
			String owner = memberObj.toString();
			Object nameObj = ReflectionUtil.getValue(memberObj, strings[0]);
			String method = nameObj.toString();
			String descriptor = readDescriptor(nameObj);
			int flags = readFlags(nameObj);
			return new MemberInfo(interceptor, method, owner, descriptor, flags);
		} catch (ReflectionException2 e) {
			// ReflectionException2 reports whether it was already logged; checking that keeps the
			// same failure from being logged twice.
			if (!e.isAlreadyLogged()) {
				logger.error(strings[3], e);
			}
		} catch (Exception e) {
			logger.error(strings[1], e);
		}
		return null;
	}

	private static String readDescriptor(Object nameObj)
			throws ReflectionException2 {
		return (String) ReflectionUtil.getFirstValue(nameObj, descriptorKeys);
	}

	private static int readFlags(Object nameObj) throws ReflectionException2 {
		// The found value is cast to Integer and unboxed. A value of another type throws
		// ClassCastException and a null throws NullPointerException, and create catches both.
		return ((Integer) ReflectionUtil.getFirstValue(nameObj, flagKeys)).intValue();
	}

	/**
	 * Returns the name of the target method.
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Returns the descriptor of the target method.
	 */
	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * Returns the flags of the target method.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Returns the type of the method's owner.
	 */
	public String getOwnerName() {
		return ownerName;
	}

	@Override
	public String toString() {
		return (new StringBuilder()).append(strings[4]).append(super.toString())
				.append("").toString();
	}

	/**
	 * Each list gets two candidate keys in the static block at the end of the class, which runs
	 * after these field initializers.
	 */
	private static final List<String> descriptorKeys = new ArrayList<String>();
	private static final List<String> flagKeys = new ArrayList<String>();
	private static Logger logger = Logger.getLogger(decodeChars(prepareChars("")));
	private static final String[] strings = {
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")) };

	/**
	 * Only a one-character input is pre-flipped, with 57; with mask 89 at index 0 in decodeChars,
	 * such a character ends as c ^ 57 ^ 89 = c ^ 96.
	 */
	private static char[] prepareChars(String s) {
		char chars[] = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 57);
		}
		return chars;
	}

	/**
	 * Same in-place positional XOR as in the other classes, with the mask cycle 89, 88, 103, 25,
	 * 57 chosen by index mod 5.
	 */
	private static String decodeChars(char chars[]) {
		int len = chars.length;
		for (int j = 0; len > j; j++) {
			char c = chars[j];
			int mask;
			switch (j % 5) {
			case 0: // '\0'
				mask = 89;
				break;

			case 1: // '\001'
				mask = 88;
				break;

			case 2: // '\002'
				mask = 103;
				break;

			case 3: // '\003'
				mask = 25;
				break;

			default:
				mask = 57;
				break;
			}
			chars[j] = (char) (c ^ mask);
		}

		return (new String(chars)).intern();
	}

	static {
		descriptorKeys.add(decodeChars(prepareChars("")));
		descriptorKeys.add(decodeChars(prepareChars("")));
		flagKeys.add(decodeChars(prepareChars("")));
		flagKeys.add(decodeChars(prepareChars("")));
	}
}
