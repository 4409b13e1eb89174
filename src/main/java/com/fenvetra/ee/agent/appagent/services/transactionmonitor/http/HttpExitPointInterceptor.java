/*
 * Base for interceptors that, when an intercepted method returns, register the object passed as
 * agentRuntimeContext as an async exit of the current transaction. onMethodBeginTracked does
 * nothing and returns null, so all the work happens in onMethodEndTracked. That method reads the
 * current context from the transaction monitor's context manager, adds an AsyncExitEntry to the
 * context's async-exit list, then registers the same object with the monitor along with a
 * MessageDestination. Subclasses supply the exit point type, and that type decides whether a start
 * time is recorded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class HttpExitPointInterceptor extends AbstractInterceptor {

	private static final String name = xorDecode(toObfuscatedChars(""));
	private static final String description = xorDecode(toObfuscatedChars(""));
	
	/**
	 * getInterceptorId returns this registry enum ordinal unless a subclass overrides the getter
	 * with its own ID.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.AsyncExitPointStartInterceptor.ordinal();	
	protected static final Logger LOG = Logger.getLogger(xorDecode(toObfuscatedChars("")));
	/**
	 * Fetched once when the object is built; onMethodEndTracked looks the monitor up again instead
	 * of reading this field.
	 */
	protected final TransactionMonitor monitor;	
	
	protected HttpExitPointInterceptor() {		
		monitor = TransactionMonitorAgentService.getTransactionMonitor();		
	}
	
	public Object onMethodBeginTracked(Object agentRuntimeContext, String className,
			String methodName, Object[] methodParams, int catchLevelAndFlags) {
		return null;
	}

	public void onMethodEndTracked(Object invokedObject, Object returnValueObject, String className, String methodName, Object[] methodParams, Throwable exceptionThrown, Object agentRuntimeContext, int catchLevelAndFlags) {
		
		// With no context object there is nothing to register, so the call does nothing;
		// subclasses choose which object arrives here.
		if (agentRuntimeContext == null) {
			return;
		}
		
		final Object monitoredObject;		
		final TransactionContext4 txContext;		 
		final TransactionMonitor tm;	
		final long startTime;
		
		monitoredObject = agentRuntimeContext;		
		tm = TransactionMonitorAgentService.getTransactionMonitor();		
		
		txContext = TransactionMonitorAgentService.getTransactionMonitor().getContextManager().getCurrentContext();
		// Outside a transaction (no current context), nothing is added or registered.
		if (txContext != null) {
			// startTime stays 0 unless timing is enabled for this exit point type
			startTime = TransactionMonitorAgentService.isExitPointEnabled(ConstantKeys.ordinal(getExitPointType())) ? Clock.now() : 0l;
			// record the monitored object with the transaction context

	    txContext.getAsyncExits().add(new AsyncExitEntry(monitoredObject));

			// The destination pairs the registration time with startTime, which is 0 when the exit
			// point type is not enabled.
			tm.registerAsyncExit(
					  	monitoredObject, 
					  	new MessageDestination(Clock.now(), startTime)
					);
			
		}			
	}
	
	/**
	 * Always true, so the end callback, where all the work is done, is requested for every
	 * interception.
	 */
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public int getInterceptorId() {		
		return interceptorId;
	}

  public String getName() {
    return name;
  }

	public String getDescription() {		
		return description;
	}
	
	protected abstract TransactionExitPointType getExitPointType();
	
  /**
   * Only a one-character input is changed here, by XOR with '\\'; longer inputs pass through
   * unchanged, and xorDecode then rewrites the array in place.
   */
  private static char[] toObfuscatedChars(String string) {
      char[] ca = string.toCharArray();

      if ( ca.length == 1 ) {
          ca[0] ^= '\\';
      }
      return ca;
  }

  /**
   * XORs each char in place with one of five keys, chosen by index mod 5, then interns the result
   * so that equal strings share one instance.
   */
  private static String xorDecode(char[] ca)
  {
      for ( int i = 0, len = ca.length; i < len; i++ ) {
          ca[i] = (char)(ca[i] ^ (i % 5 == 0 ? '\u001e' : i % 5 == 1 ? '1' : i % 5 == 2 ? 0xf : i % 5 == 3 ? '\u0015' : '\\'));
      }
      return new String(ca).intern();
  }	
}
