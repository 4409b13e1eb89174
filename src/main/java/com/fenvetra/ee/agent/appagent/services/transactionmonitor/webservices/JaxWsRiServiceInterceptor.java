/*
 * Entry-point interceptor for another web-service stack. It reports a fixed registry id, name and
 * description, returns one shared delegate from createCallFactory, and leaves begin and end
 * handling to the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;

public class JaxWsRiServiceInterceptor extends WebServiceEntryPointHandler {
	private static final int interceptorId = FastInterceptorClassRegistry.Id.JAXWSRIServiceInterceptor.ordinal();
	/**
	 * Created once at class load and returned by every createCallFactory call.
	 */
	private static JaxWsInterceptorDelegate delegate = new JaxWsInterceptorDelegate();
	private static final String name = xorDecode("".toCharArray());
	private static final String description = xorDecode("".toCharArray());


	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	protected InterceptorDelegate createCallFactory() {
		return delegate;
	}

	// Decodes an XOR-obfuscated string constant.
	private static String xorDecode(char[] chars) {
		int n = chars.length;

		while (true) {
			char[] buffer = chars;
			int length = n;

			for (int index = 0; index < length; ++index) {
				char c = buffer[index];
				// The key cycles over five chars by index mod 5, and the array is changed in place
				// before interning.
				buffer[index] = (char) (c ^ (index % 5 == 0 ? 'g' : (index % 5 == 1 ? '{' : (index % 5 == 2 ? 'Z' : (index % 5 == 3 ? 'q' : 'h')))));
			}

			return (new String(chars)).intern();
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
