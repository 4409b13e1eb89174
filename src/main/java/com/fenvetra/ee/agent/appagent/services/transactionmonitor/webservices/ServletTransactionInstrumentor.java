/*
 * Sets up servlet transaction tracking in two phases. The constructor registers the servlet name
 * and path keys with the snapshot service and binds three interceptor classes. instrument() then
 * adds four class-match bindings inside one instrumentation session. Construction must come first,
 * since it creates the session that instrument() uses. Both methods also read or update the shared
 * AgentFlags counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletTransactionInstrumentor {
	private static final Logger logger = Logger.getLogger(ServletTransactionInstrumentor.xorDecode(ServletTransactionInstrumentor.toXorChars("")));
	public static final String servletMatchValue = xorDecode(toXorChars(""));
	public static final String servletMethodKey = xorDecode(toXorChars(""));
	public static final String methodValueA = xorDecode(toXorChars(""));
	public static final String httpKey = xorDecode(toXorChars(""));
	public static final String servletNameKey = xorDecode(toXorChars(""));
	public static final String httpValue = xorDecode(toXorChars(""));
	public static final String methodValueB = xorDecode(toXorChars(""));
	public static final String servletPathKey = xorDecode(toXorChars(""));
	public static final String servletMatchKey = xorDecode(toXorChars(""));
	public static final String servletContextKey = xorDecode(toXorChars(""));
	private final InstrumentationSession engine;
	private static final String[] strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

	public ServletTransactionInstrumentor(AgentContext agentContext, SnapshotService snapshotService) {
		// Captures the counting flag as 0 or 1 at construction. When it is 1, invocationCount is
		// raised by one at the end.
		int counting = AgentFlags.countingEnabled ? 1 : 0;
		this.engine = new InstrumentationSession(logger, agentContext);
		// Both keys are registered under SERVLET with the same label, strings[0].
		snapshotService.register(servletNameKey, CallType.SERVLET, strings[0]);
		snapshotService.register(servletPathKey, CallType.SERVLET, strings[0]);
		// These classes are registered under their own class names here, before instrument adds
		// bindings that refer to them.
		InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(SoapClientInterceptor.class.getName(), SoapClientInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(WLSHttpCorrelationInterceptor.class.getName(), WLSHttpCorrelationInterceptor.class);
		if (counting != 0) {
			AgentFlags.invocationCount = 1 + AgentFlags.invocationCount;
		}

	}

	public void instrument() {
		int counting = AgentFlags.countingEnabled ? 1 : 0;

		try {
			// start must come before any addBinding, and finish closes the session. An
			// InstrumentationException from any step skips the remaining bindings and finish.
			this.engine.start();
			this.instrumentServletRoot();
			this.instrumentHttpHandler();
			this.instrumentServletMethod();
			this.instrumentServletRequests();
			this.engine.finish();
		} catch (InstrumentationException ex) {
			// The failure is reported with the class's simple name plus the strings[1] suffix and
			// is not rethrown, so the caller carries on.
			ex.report(logger, this.getClass().getSimpleName() + strings[1]);
		}

		// With a nonzero invocationCount, counting becomes at least 1 and countingEnabled is set
		// true. For example, if the flag was false (counting 0) and the count is 1, counting
		// becomes 1 and the flag becomes true.
		if (AgentFlags.invocationCount != 0) {
			counting++;
			AgentFlags.countingEnabled = (counting) != 0;
		}

	}

	private void instrumentServletMethod() {
		// This binding and the next both match servletMethodKey against different values.
		// methodValueA goes to the correlation interceptor here, and methodValueB goes to
		// HttpExitCallInterceptor.
		ClassMatchRule classMatch = new ClassMatchRule(servletMethodKey, new StringMatch(StringMatchType.EQUALS, methodValueA));
		InterceptorBinding binding = new InterceptorBinding(classMatch, WLSHttpCorrelationInterceptor.class);
		this.engine.addBinding(binding);
	}

	private void instrumentServletRequests() {
		ClassMatchRule classMatch = new ClassMatchRule(servletMethodKey, new StringMatch(StringMatchType.EQUALS, methodValueB));
		// HttpExitCallInterceptor is the only one of the four bound classes not registered in the
		// constructor.
		InterceptorBinding binding = new InterceptorBinding(classMatch, HttpExitCallInterceptor.class);
		this.engine.addBinding(binding);
	}

	private void instrumentHttpHandler() {
		ClassMatchRule classMatch = new ClassMatchRule(httpKey, new StringMatch(StringMatchType.EQUALS, httpValue));
		InterceptorBinding binding = new InterceptorBinding(classMatch, SoapClientInterceptor.class);
		this.engine.addBinding(binding);
	}

	private void instrumentServletRoot() {
		ClassMatchRule classMatch = new ClassMatchRule(servletMatchKey, new StringMatch(StringMatchType.EQUALS, servletMatchValue));
		InterceptorBinding binding = new InterceptorBinding(classMatch, ServletInterceptor.class);
		this.engine.addBinding(binding);
	}

	private static char[] toXorChars(String orig) {
		char[] chars = orig.toCharArray();
		if (chars.length == 1) {
			char[] buffer = chars;
			// A one-char input gets an extra XOR with '9' before xorDecode runs.
			buffer[0] = (char) (buffer[0] ^ '9');
		}

		return chars;
	}

	// Decodes an XOR-obfuscated string constant.
	private static String xorDecode(char[] chars) {
		int n = chars.length;

		while (true) {
			char[] buffer = chars;
			int length = n;

			for (int index = 0; index < length; ++index) {
				char c = buffer[index];
				// The key is picked by index mod 5; for example, index 7 gives 7 % 5 = 2 and uses
				// '\r'.
				buffer[index] = (char) (c ^ (index % 5 == 0 ? '9' : (index % 5 == 1 ? 'v' : (index % 5 == 2 ? '\r' : (index % 5 == 3 ? '8' : '9')))));
			}

			return (new String(chars)).intern();
		}
	}
}
