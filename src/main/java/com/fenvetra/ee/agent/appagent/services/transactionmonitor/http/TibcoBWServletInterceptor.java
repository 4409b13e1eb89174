/*
 * Reads fields of the intercepted request by reflection to build an HttpIdentity endpoint, and on
 * entry adds a correlation header to that request's header map. Both createEndpoint and
 * captureEntry first unwrap params[0] through getFieldValue and do nothing more when that gives
 * null. Field names, method names and log texts all come from the strings table, filled once in
 * the static block through toChars and then decode. Reflection errors flagged ignorable are
 * dropped; other caught errors are logged, so these methods return null or simply return instead
 * of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class TibcoBWServletInterceptor extends AbstractHttpInterceptor {
	private static final int interceptorId;
	private static final String name;
	private static final String description;
	private static final Logger log;
	/**
	 * signature used to look up the two-argument method called on the header map in captureEntry.
	 */
	private static final Class paramTypes[];
	private static final String strings[];
	
	static {
		// the highest index read anywhere in the class is 13, so the array needs exactly these 14
		// slots.
		String[] values = new String[14];
		description = decode(toChars(""));
		name = decode(toChars(""));
		values[0] = decode(toChars(""));
		values[1] = decode(toChars(""));
		values[2] = decode(toChars(""));
		values[3] = decode(toChars(""));
		values[4] = decode(toChars(""));
		values[5] = decode(toChars(""));
		values[6] = decode(toChars(""));
		values[7] = decode(toChars(""));
		values[8] = decode(toChars(""));
		values[9] = decode(toChars(""));
		values[10] = decode(toChars(""));
		values[11] = decode(toChars(""));
		values[12] = decode(toChars(""));
		values[13] = decode(toChars(""));
		strings = values;
		
		// the id is the enum constant's position, so it shifts if constants are reordered in the
		// registry.
		interceptorId = FastInterceptorClassRegistry.Id.TibcoBWServletTransportDriverTransactionDecorator
				.ordinal();
		
		log = Logger.getLogger(decode(toChars("")));
		
		paramTypes = new Class[]{ Object.class, Object.class };
	}
	
	@Override
	protected HttpIdentity createEndpoint(Object callbackObject, String invokedClassName, String operationName, Object[] params) {
		String tibprefix = strings[0];
		String sessionFieldName = strings[6];
		String urlFieldName = strings[2];
		String remoteHostFieldName = strings[3];
		String remotePortFieldName = strings[1];
		String remoteURIFieldName = strings[4];
		
		HttpIdentity identity = null;
		
		// this call sits outside the try block, so params must hold at least one element and
		// anything getFieldValue throws leaves this method.
		Object transRequestObj = getFieldValue(params[0]);
		if (transRequestObj != null) {
			try {
				Object beHttpTransportRequestObj = ReflectionUtil.getField(transRequestObj, strings[0]);
				
				// get details required
				String remoteHost = (String) ReflectionUtil.getField(beHttpTransportRequestObj, strings[3]);
				// the cast unboxes, so a null port field throws a NullPointerException that the
				// generic catch logs, leaving identity null.
				int remotePort    = (Integer) ReflectionUtil.getField(beHttpTransportRequestObj, strings[1]);
				String sessionId = (String) ReflectionUtil.getField(beHttpTransportRequestObj, strings[6]);
				String urlString = (String) ReflectionUtil.getField(beHttpTransportRequestObj, strings[2]);
				String remoteURI = (String) ReflectionUtil.getField(beHttpTransportRequestObj, strings[4]);

				// built only when all five field reads succeed; any failure keeps the null set
				// above.
				identity = new HttpIdentity(remoteURI, remoteHost, remotePort, sessionId, urlString);
				
			} catch (ReflectionException2 ref) {
				if (!ref.isIgnorable()) {
					log.error(strings[5], ref);
				}
			} catch (Exception e) {
				log.error(strings[5], e);
			}
			
		}
		return identity;
	}
	
	@Override
	protected void captureEntry(Object callbackObject, String invokedClassName, String operationName, Object[] params, Throwable thrown, Object callDetails, TransactionContext4 myTransactionContext, int myTransactionId) {
		String headerlistFieldName = strings[11];
		String method2invoke = strings[7];
		
		Object transRequestObj = getFieldValue(params[0]);
		if (transRequestObj != null) {
			try {
				// get details required
				Map headerMap = (Map) ReflectionUtil.getField(transRequestObj, strings[11]);
				if (headerMap != null) {
					// prepare the arguments and inject into the header map so that they can be used up down the line
					String correlationHeaderValue = (myTransactionContext != null ? 
							CorrelationHelper.createCorrelationHeader(myTransactionContext, myTransactionContext.getExitCall()) :
								CorrelationHelper.createDefaultCorrelationHeader());
					// the header value comes from the transaction context and its exit call when
					// there is a context, otherwise the default header; the method named by
					// strings[7] gets strings[9] and that value as its two arguments.
					ReflectionUtil.invokeMethod(headerMap, strings[7], paramTypes, new Object[] { strings[9], correlationHeaderValue });
					if (log.isDebugEnabled()) {
						log.debug(strings[8] + correlationHeaderValue);
					}
				}
			} catch (ReflectionException2 ref) {
				if (!ref.isIgnorable()) {
					log.error(strings[5], ref);
				}
			} catch (Exception e) {
				log.error(strings[5], e);
			}
		} else {
			// reached when the request could not be unwrapped, so no header is added.
			if (log.isDebugEnabled()) {
				log.debug(strings[10]);
			}
		}
		
	}

	private Object getFieldValue(Object httpTransOutRequestObj) {
		String privateRequestFieldName = strings[12];
		
		Object transRequestObj = null;
		try {
			// only ReflectionException2 is caught here; any other exception goes straight to the
			// caller.
			transRequestObj = ReflectionUtil.getField(httpTransOutRequestObj, strings[12]);

		} catch (ReflectionException2 ref) {
			if (!ref.isIgnorable()) {
				log.error(strings[13], ref);
			} 
		}
		return transRequestObj;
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

	// first step of the string decoding: single characters get an extra mask
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			// a one-character input is masked twice, here and at index 0 in decode, so its net
			// mask is 0x77 ^ 68 = 0x33.
			chars[0] ^= 0x77;
		}
		return chars;
	}

	// second step of the string decoding: xor with a repeating five-value key
	private static String decode(char[] chars) {
		int length = chars.length;
		for (int i = 0; length > i; i++) {
			char c = chars[i];
			int key;
			// the key cycles with the index, for example index 7 gives 7 % 5 = 2 and so key 108.
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 94;
					break;
				default:
					key = 119;
					break;
			}
			// XOR with the same key twice gives back the input, so this step is its own inverse.
			chars[i] = (char) (c ^ key);
		}
		// interning makes equal decoded texts share one instance.
		return new String(chars).intern();
	}
}
