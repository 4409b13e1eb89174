/*
 * Builds labels for JMX attributes and operations by passing an MBean name and a member name to
 * String.format, using one of two patterns set up once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import javax.management.ObjectName;

/**
 * Formats the labels used in messages about JMX attributes and operations.
 */

public class JmxMessageFormatter {
	
	private static final String attributeFormat;
	
	private static final String operationFormat;
	
	static {
		char[] a = "".toCharArray();
		// Each char is XORed with a key chosen by its index mod 5, so index 6 uses 0x6d; the
		// second pattern repeats this on a fresh array.
		for (int i = 0, d = a.length; i < d; ++i)
			a[i] ^= (char)(
				(i % 5) == 0        ? 0x55 :
				(i % 5) == 1        ? 0x6d :
				(i % 5) == 2        ? 0x7E :
				(i % 5) == 3        ? 0x1e :
				0x1b);
		attributeFormat = new String(a).intern();
		a = "".toCharArray();
		for (int i = 0, d = a.length; i < d; ++i)
			a[i] ^= (char)(
				(i % 5) == 0        ? 0x55 :
				(i % 5) == 1        ? 0x6d :
				(i % 5) == 2        ? 0x7E :
				(i % 5) == 3        ? 0x1e :
				0x1b);
		operationFormat = new String(a).intern();
	}
	
	public static String formatAttribute(ObjectName target, String attributeName) {
		final String message = String.format(attributeFormat, target, attributeName);
		return message;
	}

	public static String formatOperation(ObjectName target, String operationName) {
		final String message = String.format(operationFormat, target, operationName);
		return message;
	}
}
