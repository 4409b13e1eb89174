package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JaxWsInstrumentor {
	private static final Logger logger = Logger.getLogger(JaxWsInstrumentor.xorDecode(JaxWsInstrumentor.toXorChars("")));
	public static final String rootKey = xorDecode(toXorChars(""));
	public static final String operationKey = xorDecode(toXorChars(""));
	public static final String wsdlKey = xorDecode(toXorChars(""));
	public static final String operationValue = xorDecode(toXorChars(""));
	public static final String wsdlValue = xorDecode(toXorChars(""));
	public static final String endpointKey = xorDecode(toXorChars(""));
	public static final String endpointValue = xorDecode(toXorChars(""));
	private final InstrumentationSession engine;
	private static final String[] strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

	public JaxWsInstrumentor(AgentContext agentContext, SnapshotService snapshotService) {
		this.engine = new InstrumentationSession(logger, agentContext);
		snapshotService.register(rootKey, CallType.SERVLET, strings[1]);
		InterceptorClassRegistryBoot.bindClass(JaxWsOperationInterceptor.class.getName(), JaxWsOperationInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(WebServiceExitPoint.class.getName(), WebServiceExitPoint.class);
	}

	public void instrument() {
		try {
			this.engine.start();
			this.instrumentRoot();
			this.instrumentWsdl();
			this.instrumentEndpoint();
			this.engine.finish();
		} catch (InstrumentationException ex) {
			ex.report(logger, this.getClass().getSimpleName() + strings[0]);
		}

	}

	private void instrumentEndpoint() {
		InterceptorClassRegistryBoot.bindClass(ServiceInvocationInterceptor.class.getName(), ServiceInvocationInterceptor.class);
		ClassMatchRule classMatch = new ClassMatchRule(endpointKey, new StringMatch(StringMatchType.EQUALS, endpointValue));
		InterceptorBinding binding = new InterceptorBinding(classMatch, ServiceInvocationInterceptor.class);
		this.engine.addBinding(binding);
	}

	private void instrumentWsdl() {
		ClassMatchRule classMatch = new ClassMatchRule(wsdlKey, new StringMatch(StringMatchType.EQUALS, wsdlValue));
		InterceptorBinding binding = new InterceptorBinding(classMatch, WebServiceExitPoint.class);
		this.engine.addBinding(binding);
	}

	private void instrumentRoot() {
		ClassMatchRule classMatch = new ClassMatchRule(operationKey, new StringMatch(StringMatchType.EQUALS, operationValue));
		InterceptorBinding binding = new InterceptorBinding(classMatch, JaxWsOperationInterceptor.class);
		this.engine.addBinding(binding);
	}

	private static char[] toXorChars(String orig) {
		char[] chars = orig.toCharArray();
		if (chars.length == 1) {
			char[] buffer = chars;
			buffer[0] = (char) (buffer[0] ^ '!');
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
				buffer[index] = (char) (c ^ (index % 5 == 0 ? 'r' : (index % 5 == 1 ? '\u0003' : (index % 5 == 2 ? 'r' : (index % 5 == 3 ? '\u001e' : '!')))));
			}

			return (new String(chars)).intern();
		}
	}
}
