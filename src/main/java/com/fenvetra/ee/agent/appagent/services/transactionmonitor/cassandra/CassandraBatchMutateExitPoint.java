/*
 * Describes the exit point for Cassandra batch mutate calls. Its only contribution to the
 * properties gathered by the CassandraExitPoint base is the call result read from the second
 * intercepted argument. The name, description and logger category are each built once at class
 * initialization by passing a literal through prepareChars and then decodeString. The interceptor
 * id is taken from the registry enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraBatchMutateExitPoint extends CassandraExitPoint{

	private static final String name = decodeString(prepareChars(""));
	private static final String description = decodeString(prepareChars(""));
	/**
	 * The id is the ordinal of the registry enum constant, so reordering that enum changes the
	 * value returned by getInterceptorId.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraBatchMutateExitPointInterceptor.ordinal();
	private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));

	@Override
	protected void collectProperties(Object instance, Object[] params,
			List<NameValuePair> props) {
		// Only params[1] is read, so the intercepted method must pass at least two arguments or
		// this throws ArrayIndexOutOfBoundsException.
		super.addCallResult(params[1], props);
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// First step of undoing the XOR obfuscation of string constants.
	private static char[] prepareChars(String text) {
		char[] chars = text.toCharArray();
		// Only a one-character input gets this extra XOR with 0x3e; empty and longer inputs are
		// returned unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x3e;
		}
		return chars;
	}

	// XORs each character with a key that cycles every five positions.
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key comes from the index modulo 5; for example, index 7 gives 7 % 5 = 2 and so
			// key 39.
			switch (i % 5) {
				case 0:
					key = 80;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 62;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

}
