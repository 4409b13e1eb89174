/*
 * Adapts the shared CQL remoting exit-point logic to one session type through reflection. The
 * intercepted instance is itself the session. The statement is a field read from the first
 * argument, validity comes from invoking a no-argument method on the instance, and no target
 * object is supplied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Datastax1ExitPointInterceptor extends
		CqlRemotingExitPointInterceptor {

	private static final int interceptorId;

	private static final String name;
	private static final String description;
	private static final Logger logger;
	private static final String[] strings;

	static {
		description = decodeString(prepareChars(""));
		name = decodeString(
				prepareChars(""));
		strings = (new String[] {
				decodeString(
						prepareChars("")),
				decodeString(prepareChars("")) });
		// Ordinal of this class's entry in the registry's Id enum, returned by getInterceptorId.
		interceptorId = Id.Datastax1ExitPointInterceptor.ordinal();
		logger = Logger.getLogger(decodeString(prepareChars("")));
	}
	
	@Override
	protected Object getSessionObject(Object this2, Object[] args) {
		  // The intercepted instance doubles as the session object; args are ignored.
		  return this2;
	}
	
	@Override
	protected Object getFirstArgument(Object this2, Object[] args)
			throws ReflectionException2 {
		  // A null or empty argument array yields null instead of failing; reflection errors
		  // propagate as ReflectionException2.
		  if (args != null && args.length >= 1) {
			  Object statement = ReflectionUtil.getFieldValue(args[0], strings[0]);
			  return statement;
		  }
		  return null;
	}

	@Override
	protected Object isValidTarget(Object this2) throws ReflectionException2{
		// Returns whatever the invoked method yields, not a boolean, so callers interpret the
		// result themselves.
		Object result = ReflectionUtil.invokeMethod(this2, strings[1]);
		return result;
	}

	@Override
	protected Object getTarget(Object this2, Object[] args) {
		// No target is resolved for this session type.
		return null;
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

	private static char[] prepareChars(String s) {
		char[] rawChars = s.toCharArray();
		// Only one-character strings get this extra XOR before decodeString; longer strings pass
		// through unchanged.
		if (rawChars.length == 1) {
			rawChars[0] ^= 99;
		}
		return rawChars;
	}

	// Decodes an obfuscated string constant.
	private static String decodeString(char[] chars) {
		// The array is rewritten in place, cycling five keys by index (index 6 uses the second
		// key), so the caller's array is consumed.
		for (int i = 0, i_1_ = chars.length; i < i_1_; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= '\003';
				break;
			case 1:
				chars[i] ^= 'l';
				break;
			case 2:
				chars[i] ^= '\036';
				break;
			case 3:
				chars[i] ^= '\017';
				break;
			default:
				chars[i] ^= 'c';
			}
		}
		return new String(chars).intern();
	}
	
}
