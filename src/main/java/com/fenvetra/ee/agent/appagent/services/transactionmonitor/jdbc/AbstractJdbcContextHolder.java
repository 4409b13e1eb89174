/*
 * Keeps a PreparedStatementCache in an ObjectPool supplied by the subclass, and gives subclasses
 * lazy access to it, a reset, a removal and a cleanup for a named thread. getContext creates and
 * stores a cache on first use, so flushContext always has one to reset. Failures in release,
 * unbindThread and flushContext are logged and swallowed, so interception carries on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.ThreadScopeCleaner;
import com.fenvetra.ee.agent.util.ThreadScoped;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractJdbcContextHolder implements InterceptorState
{
	private static final Logger logger;
	private static final String[] strings;
	protected final ObjectPool<PreparedStatementCache> contextHolder;

	static
	{
		// Message texts are built once at class load: decodeString XORs each char with a key that
		// cycles every five positions, and decodeChars first applies an extra XOR to a lone char.
		strings = new String[] { decodeString(decodeChars("")), 
			decodeString(decodeChars("")), 
			decodeString(decodeChars("")) };
		logger = Logger.getLogger(decodeString(decodeChars("")));
	}

	public AbstractJdbcContextHolder(ObjectPool<PreparedStatementCache> pool)
	{
		contextHolder = pool;
	}


	protected PreparedStatementCache getContext( )
	{
		PreparedStatementCache ctx = this.contextHolder.get();
		if (ctx == null)
		{
			ctx = new PreparedStatementCache(false);
			this.contextHolder.set(ctx);
		}
		return ctx;
	}

	protected void release( )
	{
		try
		{
			this.contextHolder.remove();
		}
		catch (Exception ignore)
		{
			logger.warn(this.strings[1], ignore);
		}
	}

	protected void unbindThread(Thread thread)
	{
		try
		{
			// The pool is passed as a ThreadScoped so that its entry for the given thread is
			// cleaned up, which need not be the calling thread.
			ThreadScopeCleaner.cleanup(thread, logger, new ThreadScoped[] { contextHolder });
		}
		catch (Exception e)
		{
			logger.error(this.strings[2] + thread + "", e);
		}
	}

	
	protected void flushContext( )
	{

		try
		{
			getContext().reset();
		}
		catch (Exception e)
		{
			logger.error(this.strings[0] + Thread.currentThread() + "", e);
		}
	}
	
	public ObjectPool<PreparedStatementCache> getPool()
	{
		return contextHolder;
	}
	
	
	private static char[] decodeChars(String str) {
		char a[] = str.toCharArray();
		if (a.length == 1) a[0] = (char) (a[0] ^ 0x64);
		return a;
	}

	private static String decodeString(char a[]) {
		int l = a.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				a[i] = (char) (a[i] ^ '%');
				break;
			case 1:
				a[i] = (char) (a[i] ^ '3');
				break;
			case 2:
				a[i] = (char) (a[i] ^ 'l');
				break;
			case 3:
				a[i] = (char) (a[i] ^ '\022');
				break;
			default:
				a[i] = (char) (a[i] ^ 'd');
				break;
			}
		}
		return new String(a).intern();
	}

	



}
