/*
 * Records an error with the transaction monitor when the intercepted method ends, taking the
 * Throwable from the method's first argument. Nothing happens unless the monitor's config channel
 * reports the agent as initialized and enabled. ErrorFactory converts the argument into
 * ErrorDetails, and these are passed to the monitor's error handler. There is no begin-side work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;

public class RibbonHttpErrorInterceptor extends AbstractErrorInterceptor {

	private static final int interceptorId = FastInterceptorClassRegistry.Id.RibbonHttpErrorInterceptor.ordinal();
	private static final String name = xorDecode("");

	@Override
	public void onMethodEndTracked(Object invokedObject, Object returnValueObject, String className, String methodName, Object[] methodParams, Throwable exceptionThrown, Object agentRuntimeContext, int catchLevelAndFlags) {
		// don't do any work unless agent is initialized and enabled
		if (!TransactionMonitorAgentService.getTransactionMonitor().getConfigChannel().isInitializedAndAgentEnabled()) {
			return;
		}

		// A missing, empty or null first argument records nothing; a first argument that is not a
		// Throwable makes the cast below throw ClassCastException.
		if (methodParams != null && methodParams.length > 0 && methodParams[0] != null) {
			Object arg0 = methodParams[0];

			final ErrorDetails throwable = ErrorFactory.create((Throwable) arg0, null);
			TransactionMonitorAgentService.getTransactionMonitor().getErrorHandler().record(throwable);
		}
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
		// This interceptor has no description, so callers get null.
		return null;
	}

  /**
   * Requests the method parameters, because the end callback reads its Throwable from
   * methodParams[0].
   */
  public boolean shouldPassParamsToOnMethodBegin(){
    return true;
  }

  /**
   * Same per-index XOR scheme as the other interceptors, with this class's own five keys.
   */
  private static String xorDecode(String string) {
      char[] ca = string.toCharArray();
      for ( int i = 0, len = ca.length; i < len; i++ ) {
          ca[i] = (char)(ca[i] ^ (i % 5 == 0 ? 9 : i % 5 == 1 ? 81 : i % 5 == 2 ? 38 : i % 5 == 3 ? 7 : 14));
      }
      return new String(ca).intern();
  }
}
