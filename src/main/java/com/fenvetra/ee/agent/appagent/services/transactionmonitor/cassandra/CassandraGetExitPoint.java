/*
 * Describes the exit point for Cassandra get calls. It collects a ByteBuffer rendering of argument
 * 0, the column family and super column fields of argument 1, and the call result of argument 2,
 * in that order, using helpers inherited from CassandraExitPoint. The name, description and logger
 * category are built once at class initialization by this class's own prepareChars and
 * decodeString. The interceptor id comes from the registry enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetExitPoint extends CassandraExitPoint{

	private static final String name = decodeString(prepareChars(""));
	private static final String description = decodeString(prepareChars(""));
	private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
	/**
	 * The id is the ordinal of the registry enum constant, so reordering that enum changes it.
	 */
	private static final int interceptorId= FastInterceptorClassRegistry.Id.CassandraGetExitPointInterceptor.ordinal();

	@Override
	protected void collectProperties(Object instance, Object[] params,
			List<NameValuePair> props) {
		// The intercepted method must pass at least three arguments; each helper handles its own
		// reflection failures, so a failure in one does not stop the later ones.
		super.addBufferProperty(params[0], props);
		super.addDatabaseFields(params[1], props);
		super.addCallResult(params[2], props);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	// First step of undoing the XOR obfuscation of string constants.
	private static char[] prepareChars(String text) {
		char[] chars = text.toCharArray();
		// Only a one-character input gets this extra XOR with 0xb; empty and longer inputs are
		// returned unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0xb;
		}
		return chars;
	}

	// XORs each character with a key that cycles every five positions.
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key comes from the index modulo 5; for example, index 9 gives 9 % 5 = 4 and so
			// key 11.
			switch (i % 5) {
				case 0:
					key = 96;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 11;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

}
