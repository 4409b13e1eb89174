/*
 * Interceptor for binding parameters on a prepared statement. Before the intercepted method runs,
 * it hands the target, the Integer first argument and the second argument to
 * JdbcInterceptors.recordIndexed. It does this only when raw SQL capture is enabled and the
 * transaction monitor has an active or a pending session. It asks for the call's arguments and
 * opts out of the end callback, so onMethodBeginTracked returns null and onMethodEndTracked does
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

public class JdbcPreparedStatementBindInterceptor extends AbstractInterceptor
{
	public static final String interceptorName;

	private static final String interceptorDescription;

	private static final int interceptorId;

	/**
	 * Computes the description and name by XORing each character with a five-value key chosen by
	 * position, then takes the fixed interceptor ID from the registry enum.
	 */
	static
	{
		char[] arrayOfChar = "".toCharArray();
		for (int i = 0; arrayOfChar.length > i; i++)
			arrayOfChar[i] = (char)(arrayOfChar[i] ^ (i % 5 == 0 ? 102 : i % 5 == 1 ? 34 : i % 5 == 2 ? 21 : i % 5 == 3 ? 55 : 124));
		interceptorDescription = new String(arrayOfChar).intern();
		arrayOfChar = "".toCharArray();
		for (int i = 0; arrayOfChar.length > i; i++)
			arrayOfChar[i] = (char)(arrayOfChar[i] ^ (i % 5 == 0 ? 102 : i % 5 == 1 ? 34 : i % 5 == 2 ? 21 : i % 5 == 3 ? 55 : 124));
		interceptorName = new String(arrayOfChar).intern();
		interceptorId = FastInterceptorClassRegistry.Id.JDBCPreparedStatementBindInterceptor.ordinal();
	}


	public String getName()
	{
		return interceptorName;
	}



	public String getDescription()
	{
		return interceptorDescription;
	}



	public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int methodId)
	{

		// Calls whose first argument is not an Integer are skipped, and so are all calls when raw
		// SQL capture is off. params[1] is read unchecked, so intercepted methods need at least
		// two arguments.
		if (JdbcMonitorConfig.isRawSqlEnabled() && params[0] instanceof Integer) {
		    // Binding is recorded while a session is active or pending; with neither, the bound
		    // value is dropped.
		    if (TransactionMonitorAgentService.getTransactionMonitor().getActiveSession()!=null || TransactionMonitorAgentService.getTransactionMonitor().getPendingSession()!=null) {
		        JdbcInterceptors.recordIndexed(target, (Integer)params[0], params[1]);
		    }
		}

		return null;
	}



	/**
	 * onMethodBeginTracked reads params[0] and params[1], so arguments must be requested here.
	 */
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}



	/**
	 * All work is done on entry, so no end callback is needed.
	 */
	public boolean shouldCallOnMethodEnd()
	{
		return false;
	}



	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return false;
	}



	public int getInterceptorId()
	{
		return interceptorId;
	}



	public void onMethodEndTracked(Object o, Object returnVal, String className, String methodName, Object[] params, Throwable t, Object state, int methodId)
	{
	}

}
