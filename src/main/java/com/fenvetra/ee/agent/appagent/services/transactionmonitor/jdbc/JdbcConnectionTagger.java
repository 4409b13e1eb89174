/*
 * Supports JDBC monitoring in two ways. tagTransaction builds a tag from the request GUID,
 * application ID and business-transaction ID, and reflectively calls a method on the driver
 * connection, passing the tag inside a slot array. appendDatabaseParams adds a database-name pair
 * to a parameter array, getting the name by running a query on the connection and caching it per
 * connection URL. A shared error counter stops error logging on both paths after maxErrors
 * failures, and tagTransaction also stops tagging once the cap is reached. setSlot chooses which
 * array position receives the tag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTNameConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class JdbcConnectionTagger
{
	private static final Logger log;

	private static final String injectMethodName;

	private static final Class[] injectParamTypes;

	/**
	 * Written by setSlot and read on every tag. It must lie between 0 and slotCount-1, because it
	 * indexes a slotCount-length array.
	 */
	private volatile static int slot = 1;

	private static final int slotCount = 4;

	private static final int maxTagLength = 64;

	private static final AtomicInteger errorCount;

	private static final int maxErrors = 30;

	/**
	 * Maps a connection URL to its database name or to noDatabaseMarker, bounded to 100 entries.
	 */
	private static final Map<String,String> urlCache;

	private static final String noDatabaseMarker;

	private static final String databaseNameQuery;

	private static final String databaseKey;

	private static final String[] encodedStrings;

	static
	{
		// Each constant is passed through toXorChars and then xorDecode before use.
		databaseKey = xorDecode(toXorChars(""));
		injectMethodName = xorDecode(toXorChars(""));
		noDatabaseMarker = xorDecode(toXorChars(""));
		databaseNameQuery = xorDecode(toXorChars(""));
		encodedStrings = new String[] { xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")) };
		log = Logger.getLogger(xorDecode(toXorChars("")));
		injectParamTypes = new Class[] {String[].class,short.class};
		errorCount = new AtomicInteger(0);
		urlCache = new BoundedMap<String,String>(100);
	}



	static void tagTransaction(Object target, TransactionContext4 txCtx4)
	{
		try
		{
			if (errorCount.get()<maxErrors)
			{
				TransactionContext ctx = txCtx4.getTransactionContext();
				// With no context, or with tagging turned off for it, the connection is left
				// untouched.
				if (ctx==null || !ctx.isTaggingEnabled()) return;

				// The tag takes the form guid:applicationId;btId.
				StringBuilder builder = new StringBuilder(txCtx4.getRequestGuid());
				builder.append(':').
					append(TransactionMonitorAgentService.getTransactionMonitor().getApplicationInfo().getApplicationID()).
					append(';').
					append(BTNameConverter.convert(ctx, BTStringConverter.ConversionType.ID));
				String tag = builder.toString();
				// Over-long tags are cut to maxTagLength-1 characters; for example, a 70-character
				// tag keeps its first 63 characters.
				if (tag.length()>maxTagLength) tag = tag.substring(0, maxTagLength-1);
				String[] slots = new String[slotCount];
				// Only the configured slot carries the tag; the other array entries stay null.
				slots[slot] = tag;

				// The arguments match injectParamTypes: the slot array and a short zero.
				Object[] args = new Object[] {slots,(short)0};
				ReflectionUtil.invokeMethod(target, injectMethodName, injectParamTypes, args);
				if (log.isDebugEnabled()) log.debug(encodedStrings[3]+tag+encodedStrings[1]);
			}
		}
		catch (ReflectionException2 e)
		{
			// Suppressed reflection errors are ignored. Other errors count toward the cap, and
			// each is logged until the counter reaches 30.
			if (!e.isSuppressed() && errorCount.incrementAndGet()<maxErrors) log.error(encodedStrings[2], e);
		}
	}



	static NameValuePair[] appendDatabaseParams(NameValuePair[] params, Object connectionObject)
	{
		NameValuePair[] extParams = params;
		try
		{
			String databaseId = lookupDatabaseId((Connection)connectionObject);
			// The copy is one element longer, with the database pair last. If the lookup throws
			// SQLException, the original array is returned unchanged. If the lookup returns null,
			// the pair carries a null value.
			extParams = new NameValuePair[params.length+1];
			System.arraycopy(params, 0, extParams, 0, params.length);
			extParams[extParams.length-1] = new NameValuePair(databaseKey, databaseId);
		}
		catch (SQLException e)
		{
			if (errorCount.getAndIncrement()<maxErrors) log.error(encodedStrings[2], e);
		}
		return extParams;
	}



	private static String lookupDatabaseId(Connection connection) throws SQLException
	{
		// The cache is keyed by URL, so connections sharing a URL share one lookup.
		String url = connection.getMetaData().getURL();
		String databaseId = urlCache.get(url);
		// the marker remembers URLs whose lookup is not to be repeated
		if (noDatabaseMarker.equals(databaseId)) return null;
		if (databaseId==null)
		{
			// Trace for URL U when the query yields X: U maps to X and X is returned. With
			// AgentFlags.lookupOnce, U is then remapped to the marker, so later calls return null
			// without querying. A null query result stores the marker at once.
			databaseId = queryDatabaseName(connection);
			if (databaseId!=null)
			{
				urlCache.put(url, databaseId);
				if (AgentFlags.lookupOnce) urlCache.put(url, noDatabaseMarker);
			}
			else urlCache.put(url, noDatabaseMarker);
		}
		return databaseId;
	}



	private static String queryDatabaseName(Connection connection) throws SQLException
	{
		String databaseId = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(databaseNameQuery);
			// Only the first column of the first row is read; an empty result leaves null.
			if (rs!=null && rs.next()) databaseId = rs.getString(1);
		}
		finally
		{
			// Both close calls run in finally, so the statement and result set are released even
			// when the query throws.
			if (stmt!=null) stmt.close();
			if (rs!=null) rs.close();
		}
		return databaseId;
	}



	public static void setSlot(int s)
	{
		log.info(encodedStrings[0]+s);
		slot = s;
	}



	/**
	 * Only a single-character input is changed here, by XOR with 22; longer strings pass through
	 * as they are.
	 */
	private static char[] toXorChars(String base)
	{
		char[] chars = base.toCharArray();
		if (chars.length== 1) chars[0] ^= 22;
		return chars;
	}



	/**
	 * XORs each character in place with one of five values chosen by its position modulo 5, then
	 * interns the result.
	 */
	private static String xorDecode(char[] chars)
	{
		for (int i = 0, len = chars.length; len>i; i++)
			chars[i] ^= (char)(i%5==0 ? 70 : i%5==1 ? 119 : i%5==2 ? 41 : i%5==3 ? 61 : 22);
		return new String(chars).intern();
	}

}
