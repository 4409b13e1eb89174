/*
 * An abstract base for CQL exit-call interceptors that hands every exit call to a shared backend
 * resolver instead of capturing entry or exit data. The class initializer builds the exit point
 * name once, by XORing each character of a string literal with a key that cycles through five
 * values. Each constructor uses that name to look up a named component in
 * TransactionMonitorAgentService and keeps that component's backend resolver. createHandler
 * returns that resolver as the handler for each call, and the exit point reports the CUSTOM type
 * under the built name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Root class for CQL exit calls.
 */
public abstract class CqlExitPoint extends ExitCallInterceptor {

	/**
	 * Shared by getExitPointName and the constructor lookup, so the reported name and the registry
	 * key are always the same string.
	 */
	private static final String exitName;
	static {
		// Decoding of the obfuscated exit point name
		char[] chars = "".toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			int key;
			// The key depends only on the index modulo 5; for example, index 7 gives 7 % 5 = 2, so
			// that character is XORed with 4.
			switch (idx % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 54;
					break;
				default:
					key = 87;
					break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
		}
		// Interning lets equal names built elsewhere share one instance.
		exitName=(new String(chars)).intern();
	}
	
	private final AGenericExitTypeBackendResolver backendResolver;

	public CqlExitPoint() {
		super();
		// The component must already be registered under exitName when a subclass is constructed;
		// a missing entry fails here with a NullPointerException, and a component of another type
		// fails with a ClassCastException.
		this.backendResolver = ((AGenericExitPointDelegate)TransactionMonitorAgentService.namedComponents.get(exitName)).getBackendResolver();
	}
	
	@Override
	protected final boolean shouldCaptureEntry(int methodIndex) {
		// Declared final, so no subclass can turn on entry or exit capture.
		return false;
	}

	@Override
	protected final boolean shouldCaptureExit(int methodIndex) {
		return false;
	}
	
	@Override
	protected final void captureEntry(Object invokedObject,
			String invokedClassName, String methodName, Object[] args,
			Throwable thrown, Object returnValue,
			TransactionContext4 transactionDataMarkerHandle, int methodIndex) {
	}

	@Override
	protected final TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected final String getExitPointName() {
		return exitName;
	}
	
	@Override
	protected final ExitCallResult createHandler(Object invokedObject,
			String invokedClassName, String methodName, Object[] args,
			Throwable thrown, Object returnValue,
			ExecutionContext exct, final ExitCall exitCall) {
		// The same resolver instance is returned for every call handled by this interceptor
		// instance, whatever the arguments.
		return backendResolver;
	}
	
	@Override
	protected boolean requiresBackend(ExitCall exitCall) {
		// This method is not final, so a subclass may require a backend even though the others are
		// fixed.
		return false;
	}
	
}
