/*
 * Turns a JDBC connection exit call into backend identity properties, runtime values and a display
 * name, through one shared instance built at class load. collectProperties refreshes the URL from
 * live metadata and clears SQL info before the superclass ranks properties, and
 * generateIdentifyingProperties then adds any URL rule pattern. generateDisplayName prefers that
 * pattern, then the discovery format, then a join of schema, vendor, host and major version. Both
 * runtime lookups share resolveExitKey, which throws on unknown key names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JdbcExitCall extends AbstractExitCallInterceptor
{
	private static final Logger logger;

	/**
	 * identifyingKeys lists the property names handed to formatDisplayName, in that order, and
	 * identifyingValues is an array of the same length passed with it.
	 */
	private static final String[] identifyingKeys;
	private static final String[] identifyingValues;

	private static final String empty = "";

	private static final JdbcExitCall INSTANCE;

	/**
	 * Message and key texts are built once at class load by xorCharsToString. Several of them are
	 * the key names matched in resolveRuntimeValue, getRuntimeValue and resolveExitKey.
	 */
	private static final String[] strings = new String[] { 
		xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")), 
			xorCharsToString(stringToXorChars("")),
		   xorCharsToString(stringToXorChars("")),  
		   xorCharsToString(stringToXorChars("")), 
		   xorCharsToString(stringToXorChars("")),
		   xorCharsToString(stringToXorChars("")),
		   xorCharsToString(stringToXorChars("")), 
		   xorCharsToString(stringToXorChars("")), 
		   xorCharsToString(stringToXorChars("")), 
		   xorCharsToString(stringToXorChars("")), 
		   xorCharsToString(stringToXorChars(empty)) }; 

	static {
		logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
		identifyingKeys = new String[] {
				xorCharsToString(stringToXorChars("")), 
				JDBCExitCallConstants.SCHEMA.name(),
				JDBCExitCallConstants.VENDOR.name(),
                JDBCExitCallConstants.HOST.name(),
                JDBCExitCallConstants.PORT.name(),
				JDBCExitCallConstants.MAJOR_VERSION.name(),
				JDBCExitCallConstants.URL.name(),
				};
		// This array must exist before INSTANCE is built, because the constructor writes into it.
		// Swapping these two lines would throw a NullPointerException during class initialisation.
		identifyingValues = new String[identifyingKeys.length];
		INSTANCE = new JdbcExitCall();
	}

	private JdbcExitCall()
	{
		super(ExitPointRegistry.getDatabaseHandler());
		// The PORT slot defaults to an empty string.
		identifyingValues[4] = empty;
	}


	public static JdbcExitCall getInstance()
	{
		return INSTANCE;
	}

	@Override
	public String getOldFashionedCacheKey(ExitCall target, Object omitted)
	{
		try
		{
			// The resolved URL serves as the cache key. Any exception is logged and yields null
			// instead of propagating.
			return ((JdbcConnectionInfo) target).resolveUrl();
		}
		catch (Exception e)
		{
			logger.warn(this.strings[6], e);
			return null;
		}
	}

	@Override
	public String resolveRuntimeValue(ExitCallKey key, ExitCall exitCall, Object methodTarget)
	{
		JdbcConnectionInfo cInfo = (JdbcConnectionInfo) exitCall;
		// For this one key name the method returns the database name, whereas getRuntimeValue
		// returns the resolved URL for the same key. Every other key goes to resolveExitKey.
		if (key.getName().equals(this.strings[17]))
		{
			return cInfo.getDatabaseName();
		}
		return resolveExitKey(key, cInfo, methodTarget);
	}

	@Override
	public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object methodTarget)
	{
		JdbcConnectionInfo cInfo = (JdbcConnectionInfo) exitCall;
		if (key.getName().equals(this.strings[17]))
		{
			return cInfo.resolveUrl();
		}
		return resolveExitKey(key, cInfo, methodTarget);
	}

	private String resolveExitKey(ExitCallKey key, JdbcConnectionInfo cInfo, Object methodTarget)
	{
		// Key names are checked in a fixed order and the first match is returned. A name matching
		// none is logged at debug and then raises IllegalStateException, so callers must pass only
		// known keys.
		if (key.getName().equals(this.strings[7]))
		{
			return cInfo.getSid();
		}
		if (key.getName().equals(this.strings[9]))
		{
			return cInfo.getServerName();
		}
		if (key.getName().equals(this.strings[10]))
		{
			return cInfo.getInstanceName();
		}
		if (key.getName().equals(this.strings[14]))
		{
			return cInfo.getDatabaseProductName();
		}
		if (key.getName().equals(this.strings[8]))
		{
			return cInfo.getProductVersion();
		}
		logger.debug(this.strings[12] + key.getName());
		throw new IllegalStateException(this.strings[11] + key.getName() +this.strings[13]);
	}


	@Override
	public boolean isEnabled()
	{
		return matchState.isEnabled();
	}

	@Override
	protected Map<String, String> generateIdentifyingProperties(Object target, String className, String methodName,
																Object[] methodArgumentValues, Throwable e, Object returnVal, ExitCall exitCall) throws Exception
	{
		JdbcConnectionInfo cInfo = (JdbcConnectionInfo) exitCall;
		// The ranked array is sized to the handler's ranked property count and starts full of
		// nulls; with three ranked properties it is a new String[3].
		Map map = collectProperties(new String[ExitPointRegistry.getDatabaseHandler().getRankedProperties().length], exitCall.getBackendDiscovery(),
				exitCall, target);

		// When a URL rule is set, its pattern is stored under a fixed key. This is the same
		// pattern that generateDisplayName returns first.
		if (cInfo.urlRule != null)
		{
			map.put( this.strings[15], cInfo.urlRule.getPattern());
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(this.strings[16] + map + this.strings[3] + this.strings[1] + cInfo.getProvider().name() + empty);
		}
		return map;
	}

	
	@Override
	public Map<String, String> collectProperties(String[] rankedProperties, BackendDiscovery backend, ExitCall exitCall, Object methodTarget)
	{
		
		JdbcConnectionInfo cInfo = (JdbcConnectionInfo) exitCall;
		try
		{
			// This runs before delegating so that the superclass sees the metadata URL. A
			// SQLException is logged at info and null is returned, and generateDisplayName treats
			// null properties as no name.
			cInfo.setUrlOverride(cInfo.getMetaData().getURL());
			cInfo.clearSqlInfo();
		}
		catch (SQLException e)
		{
			logger.info(String.format(this.strings[0], cInfo), e);
			return null;
		}
		return super.collectProperties(rankedProperties, backend, exitCall, methodTarget);
	}

	@Override
	protected String generateDisplayName(Object target, String className, String methodName,
                                         Object[] methodArgumentValues, Throwable e, Object returnVal, ExitCall exitCall,
                                         Map<String, String> identifyingProps, Map<String, String> runtimeProps)
	{
		JdbcConnectionInfo cInfo = (JdbcConnectionInfo) exitCall;
		String displayName = null;
		try
		{
			// The choice goes in this order: a URL rule pattern wins; otherwise null properties
			// give null; otherwise a non-default discovery definition is formatted through
			// identifyingKeys; only after that are fields joined.
			if (cInfo.urlRule != null)
			{
				displayName = cInfo.urlRule.getPattern();
				return displayName;
			}
			if (identifyingProps == null)
			{
				return null;
			}
			BackendDiscovery cd = cInfo.getBackendDiscovery();
			if (cd != null && !matchState.isDefaultDefinition())
			{
                return formatDisplayName(identifyingKeys, identifyingValues, identifyingProps, cd);
			}
			// Vendor comes from the provider, unless the provider is null or OTHER, in which case
			// the VENDOR property is used.
			String vendor = (cInfo.getProvider() == null || cInfo.getProvider() == JDBCProvider.OTHER) ? identifyingProps
																											   .get(JDBCExitCallConstants.VENDOR.name())
					: cInfo.getProvider().getVendor();
			String schema = identifyingProps.get(JDBCExitCallConstants.SCHEMA.name());
			String host = identifyingProps.get(JDBCExitCallConstants.HOST.name());
			String majorVersion = identifyingProps.get(JDBCExitCallConstants.MAJOR_VERSION.name());

			// Example: schema "orders", vendor null, host "db1" and version "" give "orders", then
			// the separator, then "db1", because blank values are skipped.
			displayName = joinNonEmpty(schema, vendor, host, majorVersion);
			return displayName;
		}
		finally
		{
			// The finally block runs on every return path, including the early ones. It logs the
			// computed name and takes the class name from targetConnection in preference to
			// connection.
			if (logger.isDebugEnabled())
			{
				Connection conn = cInfo.targetConnection != null ? cInfo.targetConnection : cInfo.connection;
				if (conn != null)
				{
					logger.debug(this.strings[2] + displayName + "" + this.strings[3] + conn.getClass().getName() + this.strings[1] + 
								 cInfo.getProvider().name() + empty);
				}
			}
		}
	}
	
	@Override
	protected String getSeparator()
	{
		return JdbcExitCall.empty;
	}

	/**
	 * The separator is added only between two non-empty values, so there is never a leading or
	 * trailing separator, and input with no non-empty values yields an empty builder.
	 */
	private String joinNonEmpty(String... strings)
	{
		
		StringBuilder returnStr = new StringBuilder();
		for (String string : strings)
		{
			if (StringUtils.isNotEmpty(string))
			{
				if (returnStr.length() != 0)
				{
					returnStr.append(getSeparator());
				}
				returnStr.append(string);
			}
		}
		return returnStr.toString();
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.JDBC;
	}
	
	
	
	@Override
	protected Map<String, String> generateExtraProperties(Object target, String className,
									String methodName, Object[] arguments, Throwable throwable,
									Object value, ExitCall exitCall) throws Exception
	{
		Map<String, String> map = super.generateExtraProperties(target, className, methodName, arguments, throwable, value, exitCall);
		// Only a JdbcConnectionInfo with a non-null connection id gains the fixed entry, and the
		// map is created if the superclass returned null. Otherwise the superclass result passes
		// through unchanged.
		if (exitCall instanceof JdbcConnectionInfo){
			JdbcConnectionInfo connInfo = (JdbcConnectionInfo)exitCall;
			if (connInfo.getConnectionId() != null){
				if (map == null){
					map = new HashMap<String, String>();
				}
				map.put(this.strings[4], this.strings[5]);
				return map;
			}
		}
		return map;
	}

	private static char[] stringToXorChars(String str) {
		char a[] = str.toCharArray();
		// A lone char gets an extra XOR before xorCharsToString applies its five-key cycle.
		if (a.length == 1) a[0] = (char) (a[0] ^ 0x39);
		return a;
	}

	private static String xorCharsToString(char a[]) {
		int l = a.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
				case 0:
					a[i] = (char) (a[i] ^ 0x46);
					break;
				case 1:
					a[i] = (char) (a[i] ^ 0x44);
					break;
				case 2:
					a[i] = (char) (a[i] ^ 0x33);
					break;
				case 3:
					a[i] = (char) (a[i] ^ 0x4f);
					break;
				default:
					a[i] = (char) (a[i] ^ 0x39);
					break;
			}
		}
		return new String(a).intern();
	}



}
