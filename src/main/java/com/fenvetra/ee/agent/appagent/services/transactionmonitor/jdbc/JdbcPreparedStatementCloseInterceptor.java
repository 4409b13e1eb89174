/*
 * Interceptor for closing a prepared statement. It needs no arguments and does nothing on entry.
 * After the intercepted method returns, it calls JdbcInterceptors.recordFlag with whether the
 * transaction monitor has an active or a pending session. That call is made only when
 * JdbcInterceptors reports itself active or such a session exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

public class JdbcPreparedStatementCloseInterceptor extends AbstractInterceptor
{
	private static final String interceptorDescription;

	private static final String interceptorName;

	private static final int interceptorId;

	static
	{
		char[] arrayOfChar = "".toCharArray();
		for (int i = 0; arrayOfChar.length > i; i++)
			arrayOfChar[i] = (char)(arrayOfChar[i] ^ (i % 5 == 0 ? 60 : i % 5 == 1 ? 48 : i % 5 == 2 ? 47 : i % 5 == 3 ? 37 : 114));
		interceptorDescription = new String(arrayOfChar).intern();
		arrayOfChar = "".toCharArray();
		for (int i = 0; arrayOfChar.length > i; i++)
			arrayOfChar[i] = (char)(arrayOfChar[i] ^ (i % 5 == 0 ? 60 : i % 5 == 1 ? 48 : i % 5 == 2 ? 47 : i % 5 == 3 ? 37 : 114));
		interceptorName = new String(arrayOfChar).intern();
		// The ID is the position of the close interceptor's constant in the registry's Id enum.
		interceptorId = FastInterceptorClassRegistry.Id.JDBCPreparedStatementCloseInterceptor.ordinal();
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
		return null;
	}



	public boolean shouldPassParamsToOnMethodBegin()
	{
		// The end callback uses only the target, so arguments are not requested.
		return false;
	}



	public boolean shouldCallOnMethodEnd()
	{
		// Enables onMethodEndTracked, which is where this interceptor records anything.
		return true;
	}



	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return false;
	}



	public int getInterceptorId()
	{
		return interceptorId;
	}



	public void onMethodEndTracked(Object target, Object returnVal, String className, String methodName, Object[] params, Throwable t, Object state, int methodId)
	{
		// locked is true when either an active or a pending session exists.
		boolean locked = TransactionMonitorAgentService.getTransactionMonitor().getActiveSession()!=null || TransactionMonitorAgentService.getTransactionMonitor().getPendingSession()!=null;
		// Traces: inactive with no session records nothing; inactive with a pending session
		// records true; active with no session records false.
		if (JdbcInterceptors.isActive() || locked) JdbcInterceptors.recordFlag(target, locked);
	}

}
