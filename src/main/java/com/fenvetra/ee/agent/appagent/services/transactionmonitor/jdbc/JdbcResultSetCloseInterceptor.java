/*
 * Ends JdbcTransactionTracker tracking for the intercepted object when the monitored call returns,
 * reporting the error first if the call threw. The begin callback does no work and returns null,
 * so all behavior lives in onMethodEndTracked. The name and description are decoded once in the
 * static block, and the id comes from the shared interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;

public class JdbcResultSetCloseInterceptor extends AbstractInterceptor {

	public JdbcResultSetCloseInterceptor() {
		super();
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String string, String string1,
                                     Object[] localParameters, int traceContext) {
		return null;
	}

	/**
	 * With the flag clear, a call that threw reports the error, ends tracking with true and
	 * returns, while a normal return ends tracking with false. With the flag set, a call that
	 * threw reaches both endTracking calls.
	 */
	@Override
	public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] localParameters, Throwable thrown, Object state, int member) {
		if(null != thrown){
			JdbcTransactionTracker.reportError(invokedObject,className,methodName,thrown);
			JdbcTransactionTracker.endTracking(invokedObject,true);
            if(!AgentFlags.flowFlag){
                return;
            }
		}
		JdbcTransactionTracker.endTracking(invokedObject,false);
	}
	
	/**
	 * This is the ordinal of the registry enum constant, so it changes if that enum's constants
	 * are reordered.
	 */
	public static final int interceptorId;
	private static final String interceptorName;
	private static final String interceptorDescription;
	static {
        interceptorDescription = decode("");
        interceptorName = decode("");
        interceptorId = FastInterceptorClassRegistry.Id.JDBCResultSetCloseInterceptor.ordinal();
	}
	
	public int getInterceptorId() {
		return interceptorId;
	}

	public String getName() {
		return interceptorName;
	}

	public String getDescription() {
		return interceptorDescription;
	}

	@Override
	public boolean shouldCallOnMethodEnd(){
		return true;
	}

	// strings are stored XOR-encoded with a five-value key
	private static String decode(String encoded) {
		// toCharArray yields a new array, so the argument is left untouched, and interning makes
		// equal decoded strings share one instance.
		char[] chars = encoded.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) {
			chars[idx] = (char) (chars[idx] ^ (idx % 5 == 0 ? 5 : idx % 5 == 1 ? 113 : idx % 5 == 2 ? 18 : idx % 5 == 3 ? 73 : 107));
		}
		return new String(chars).intern();
	}

}
