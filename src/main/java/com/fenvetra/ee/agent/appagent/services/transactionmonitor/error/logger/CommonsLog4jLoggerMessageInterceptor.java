/*
 * Reuses the Log4j message interceptor's behaviour but formats the intercepted target with
 * ObjectFormatter.formatCommons and reports its own name, description and registry id. Its static
 * fields are filled from literals passed through the two private character routines below.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CommonsLog4jLoggerMessageInterceptor extends Log4jLoggerMessageInterceptor {


	private static final String name;
	private static final String description = xorToString(toCharArrayXor(""));
	private static final int interceptorId;
	private static final Logger log;
	
	static {
		
		name = xorToString(toCharArrayXor(""));
		// The id is the ordinal of this entry in FastInterceptorClassRegistry.Id, so reordering
		// that enum's constants changes the value reported.
		interceptorId = FastInterceptorClassRegistry.Id.CommonsLog4jLoggerMessageInterceptor.ordinal();
		log = Logger.getLogger(xorToString(toCharArrayXor("")));
	}

	@Override
	protected String extractMessage(Object target, Object[] parameters /*unused*/)
	{
		return ObjectFormatter.formatCommons(target);
	}

	@Override
	protected String extractMessageArg(Object caller, String className, Object[] arguments, int specificInterceptorId) {
		return super.extractMessageArg(caller, className, arguments, specificInterceptorId);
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

	/**
	 * For a one-character input, that character is XORed with 2 before xorToString runs; longer
	 * inputs pass through unchanged. The returned array is then modified in place by xorToString.
	 */
	private static char[] toCharArrayXor(String s) {
		char[] myCharArray = s.toCharArray();
		if (myCharArray.length == 1)
			myCharArray[0] = (char) (myCharArray[0] ^ (char) 2);
		return myCharArray;
	}

	private static String xorToString(char[] myCharArray) {
		// Each character is XORed with a key picked by its index mod 5. For example, index 7 gives
		// 7 % 5 = 2 and key 103. The result is interned, so equal strings share one instance.
		for (int i = 0, l = myCharArray.length; i < l; i++) {
			myCharArray[i] ^= (char) (i % 5 == 0 ? 87 :
				i % 5 == 1 ? 75 : i % 5 == 2 ? 103 : i % 5 == 3 ? 94 : 2);
		}
		return new String(myCharArray).intern();
	}

}
