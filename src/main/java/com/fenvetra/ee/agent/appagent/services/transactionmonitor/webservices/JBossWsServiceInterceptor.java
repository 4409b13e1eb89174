/*
 * Entry-point interceptor for one web-service stack. It hands call creation to a shared delegate
 * and checks the transaction monitor's JBoss WS tracking switch at both method begin and method
 * end. Begin and end each read the switch on their own, and each calls the superclass only while
 * the switch is on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

public class JBossWsServiceInterceptor extends WebServiceEntryPointHandler {
	private static final int interceptorId = FastInterceptorClassRegistry.Id.JBossWSServiceInterceptor.ordinal();
	/**
	 * One delegate instance is shared by every instance of this interceptor, and createCallFactory
	 * returns it rather than building a new one.
	 */
	private static JBossWsInterceptorDelegate delegate = new JBossWsInterceptorDelegate();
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
		// Each char is XORed in place with a key picked by index mod 5, so the caller's array is
		// overwritten. The decoded text is then interned.
		int n = chars.length;

		// The loop body returns on its first pass, so it runs exactly once.
		while (true) {
			char[] buffer = chars;
			int length = n;

			for (int index = 0; index < length; ++index) {
				char c = buffer[index];
				buffer[index] = (char) (c ^ (index % 5 == 0 ? '\n' : (index % 5 == 1 ? '$' : (index % 5 == 2 ? '0' : (index % 5 == 3 ? 'x' : '{')))));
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

	@Override
	public Object onMethodBeginTracked(Object instanceObject, String className, String methodName, Object[] methodArgs, int monitorId) {
		// When tracking is off, the superclass begin never runs and null is returned as the state
		// that later reaches onMethodEndTracked.
		return !TransactionMonitorAgentService.getTransactionMonitor().isJBossWsTrackingEnabled() ? null : super.onMethodBeginTracked(instanceObject, className, methodName, methodArgs, monitorId);
	}

	@Override
	public void onMethodEndTracked(Object instanceObject, Object methodReturn, String className, String methodName, Object[] parameters, Throwable thrown, Object state, int monitorId) {
		// The switch is read again here rather than inferred from the begin state, so end handling
		// is skipped whenever the switch is off at method exit.
		if (TransactionMonitorAgentService.getTransactionMonitor().isJBossWsTrackingEnabled()) {
			super.onMethodEndTracked(instanceObject, methodReturn, className, methodName, parameters, thrown, state, monitorId);
		}

	}
}
