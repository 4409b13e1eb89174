/*
 * Keeps one shared instance that works on request objects purely by reflection, resolving each
 * helper class through the request's own class loader. matchesClass tests whether an object is an
 * instance of a configured implementation class. inject builds a detail object from a
 * RequestDetails and hands it to a setter on the request, and addParameter passes a key and value
 * pair. Both writers call isDisabled first, and reflection failures are logged only when not
 * already marked as logged, then swallowed, so callers never receive an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RequestDataInjector implements HttpResponseWriter {
	private static Logger logger = Logger.getLogger(decodeChars(prepareChars("")));
	private static final String implClassName = decodeChars(prepareChars(""));

	/**
	 * Built once when the class initializes. Methods pick entries by index only, so inserting or
	 * reordering entries changes which member name or log message each reflective call uses.
	 */
	private static final String[] strings = { decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")) };

	private static final RequestDataInjector INSTANCE = new RequestDataInjector();

	public static final RequestDataInjector getInstance() {
		return INSTANCE;
	}

	/**
	 * Return true if the candidate is an instance of the implementation class
	 * loaded through the candidate's class loader.
	 */
	public boolean matchesClass(Object candidate) {
		if (candidate == null)
			return false;
		Class implClass = null;
		try {
			// The class is loaded without initialization through the candidate's own loader, so
			// the check uses the class that loader sees. If loading fails, a warning is logged and
			// the result is false.
			implClass = ReflectionUtil.loadClass(implClassName, false, candidate
					.getClass().getClassLoader());
		} catch (ReflectionAccessException e) {
			logger.warn(strings[11]);
			return false;
		}
		return ReflectionUtil.isInstanceOf(implClass, candidate);
	}

	/**
	 * Return true if the request reports itself as disabled, or if that cannot
	 * be read.
	 */
	public boolean isDisabled(Object request) {
		try {
			return (Boolean) ReflectionUtil.invokeNoArgs(request, strings[6]);
		} catch (ReflectionException2 r2Ex) {
			if (!r2Ex.isLogged())
			{
				logger.warn(strings[5] + request, r2Ex);

			}
			// Treating a failed read as disabled makes inject and addParameter skip writing
			// whenever the request's state cannot be read.
			return true;
		}
	}

	/**
	 * Set a request object built from the given details into the given
	 * request.
	 * 
	 * @param req
	 *            the HttpServletRequest for which to capture data.
	 */
	public void inject(Object req, RequestDetails details) {
		if (isDisabled(req)) {
			logger.debug(strings[1]);
			return;
		}
		try {
			// The object is built with the request's loader so that its class matches the setter's
			// parameter type, which is looked up from temp.getClass(). A failure anywhere here is
			// logged, not rethrown.
			Object temp = createRequestObject(details, ClassLoaders
					.getClassLoader(req));

			ReflectionUtil.invoke(req, strings[0],
					new Class[] { temp.getClass() }, new Object[] { temp });
		} catch (ReflectionException2 r2Ex) {
			if (!r2Ex.isLogged())
			{
				logger.warn(strings[2] + req);

			}
		}
	}

	/**
	 * Resets the index of the details to 0 and injects them.
	 */
	public void injectAtStart(Object req, RequestDetails details) {
		// Overwrites any index set earlier on the caller's details object, then takes the normal
		// inject path.
		details.setIndex(0);
		inject(req, details);
	}

	private Object createRequestObject(RequestDetails details,
			ClassLoader loader) throws ReflectionException2 {
		try {
			// Loads and initializes the class, constructs it from class name and method name, then
			// sets label, index and flag in that order. The details getters may run lazy
			// reflective lookups on their source at this point.
			Class klass = ReflectionUtil.loadClass(strings[8],
					true, loader);
			Object temp = ReflectionUtil.newInstance(klass,
					ReflectionFlags.STRING_STRING_PARAMS, new Object[] {
							details.getClassName(), details.getMethodName() });
			ReflectionUtil.invoke(temp, strings[10],
					ReflectionFlags.STRING_PARAM,
					new Object[] { details.getLabel() });
			ReflectionUtil.invoke(temp, strings[7],
					ReflectionFlags.INT_PARAM,
					new Object[] { Integer.valueOf(details.getIndex()) });
			ReflectionUtil.invoke(temp, strings[9],
					ReflectionFlags.BOOLEAN_PARAM,
					new Object[] { details.getFlag() });
			return temp;
		} catch (ReflectionAccessException exc) {
			// Wrapped as not yet logged, so the catch in inject writes a warning for it.
			throw new ReflectionException2(exc.getMessage(), exc, false);
		}
	}

	/**
	 * Add a parameter (key and single value) to the given request.
	 */
	public void addParameter(Object req, String key, String value) {

		if (isDisabled(req))
			return;
		try {
			ReflectionUtil.invoke(req, strings[3],
					ReflectionFlags.STRING_STRING_PARAMS, new String[] { key, value });
		} catch (ReflectionException2 r2Ex) {
			if (!r2Ex.isLogged())
			{
				logger.warn(strings[4], r2Ex);
			}
		}
	}

	/**
	 * A one-character input gets an extra XOR with 62 before decodeChars; other lengths pass
	 * through unchanged.
	 */
	private static char[] prepareChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 62;
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by position modulo 5, then returns
	 * the interned string.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 28;
				break;
			case 2:
				key = 57;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
