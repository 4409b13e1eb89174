package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
class TraceLogHelper {
	private static final String[] strings = {
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray())
	};

	static String lookupName(Object message, String defaultName, Logger log) {
		String name = JmsReflectionUtil.getStringProperty(message, strings[0]);
		if (log.isDebugEnabled()) {
			log.debug(strings[1] + name);
		}
		return name;
	}
	// Decodes an XOR-encoded string with a repeating five-character key
	private static String xorDecode(final char [] input) {
		for (int i = 0, c = input.length; i < c; i++) {
			input[i] = (char) ((char) input[i] ^ "BA\u0007\u0010K".charAt(i % 5));
		}
		return new String(input).intern();
	}
}
