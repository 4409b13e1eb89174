/*
 * Reads request data from a target object whose class is referenced only by name, by calling its
 * methods through ReflectionUtil with class and method names that the static block builds when the
 * class loads. Most getters call one named method, or a chain of two, on the given target and cast
 * the result. On ReflectionException2 they log a warning, unless the exception reports logging as
 * suppressed, and return a default such as "", 0 or null instead of throwing. getDisplayName keeps
 * a shared static cache keyed by class name, so its type tests run once per class. The container
 * lookups first fetch a holder object and then query it by property name. One shared instance is
 * returned by getInstance, and static initializer order matters because later static fields read
 * names set in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection-based request information accessor.
 */
public class TransactionRequestReflector implements HttpRequestAccessor
{

	/**
	 * Class name used by isLoadedTargetClass; it and the names below are assigned once in the
	 * static block and passed to ReflectionUtil as class or method names.
	 */
	private static final String targetClassName;
	private static final String nameMemberName;
	private static final String classNameMemberName;
	private static final String descriptionMemberName;
	private static final String requestUriMemberName;
	private static final String contextPathMemberName;
	private static final String serverPortMemberName;
	private static final String schemeMemberName;
	private static final String localPortMemberName;
	private static final String servletPathMemberName;
	private static final String localNameMemberName;
	private static final String pathInfoMemberName;
	private static final String localAddressMemberName;
	private static final String intDescriptorMemberName;
	/**
	 * Method name invoked by getPath; it is the only one of these names used here that is public.
	 */
	public static final String pathMemberName;
	private static final String queryStringMemberName;
	private static final String methodStringMemberName;
	private static final String protocolMemberName;
	private static final String remoteHostHolderMemberName;
	private static final String unusedMemberName;
	private static final String serverNameMemberName;
	private static final String unusedMemberName2;
	private static final String stringArrayMethodName;
	private static final String attributeNamesMemberName;
	private static final String parameterMapMemberName;
	private static final String cookiesMemberName;
	private static final String nestedNameMemberName;
	private static final String userNameMemberName;
	private static final String sessionIdMemberName;
	private static final String secureMemberName;
	private static final String parameterMethodName;
	private static final String enumerationMethodName;
	private static final String headerValuesMemberName;
	private static final String nonNegativeCountMemberName;
	private static final String accessorMethodName;
	private static final String propertyLookupMethodName;
	private static final String enumerationMemberName;
	public static final String unusedPublicMemberName;

	/**
	 * Holds 33 strings set in the static block; most are log text, but some serve as class names,
	 * a property suffix, a fallback value, a method name and a failure result.
	 */
	private static final String[] messageKeys = new String[33];

    //
    // Init for member names and message keys.
    //
    static
    {
        // Each value is made by passing a literal through prepareChars and then decodeChars. This
        // block must stay above the logger, fallbackMemberNames and instance initializers, because
        // Java runs static initializers in textual order and those fields read values assigned
        // here.
        attributeNamesMemberName = decodeChars(prepareChars(""));
        accessorMethodName = decodeChars(prepareChars(""));
        methodStringMemberName = decodeChars(prepareChars(""));
        pathInfoMemberName = decodeChars(prepareChars(""));
        unusedMemberName = decodeChars(prepareChars(""));
        secureMemberName = decodeChars(prepareChars(""));
        enumerationMemberName = decodeChars(prepareChars(""));
        localPortMemberName = decodeChars(prepareChars(""));
        intDescriptorMemberName = decodeChars(prepareChars(""));
        serverPortMemberName = decodeChars(prepareChars(""));
        sessionIdMemberName = decodeChars(prepareChars(""));
        unusedMemberName2 = decodeChars(prepareChars(""));
        parameterMethodName = decodeChars(prepareChars(""));
        nameMemberName = decodeChars(prepareChars(""));
        nestedNameMemberName = decodeChars(prepareChars(""));
        cookiesMemberName = decodeChars(prepareChars(""));
        headerValuesMemberName = decodeChars(prepareChars(""));
        userNameMemberName = decodeChars(prepareChars(""));
        descriptionMemberName = decodeChars(prepareChars(""));
        targetClassName = decodeChars(prepareChars(""));
        parameterMapMemberName = decodeChars(prepareChars(""));
        pathMemberName = decodeChars(prepareChars(""));
        contextPathMemberName = decodeChars(prepareChars(""));
        stringArrayMethodName = decodeChars(prepareChars(""));
        protocolMemberName = decodeChars(prepareChars(""));
        localAddressMemberName = decodeChars(prepareChars(""));
        queryStringMemberName = decodeChars(prepareChars(""));
        unusedPublicMemberName = decodeChars(prepareChars(""));
        requestUriMemberName = decodeChars(prepareChars(""));
        remoteHostHolderMemberName = decodeChars(prepareChars(""));
        localNameMemberName = decodeChars(prepareChars(""));
        schemeMemberName = decodeChars(prepareChars(""));
        propertyLookupMethodName = decodeChars(prepareChars(""));
        serverNameMemberName = decodeChars(prepareChars(""));
        servletPathMemberName = decodeChars(prepareChars(""));
        enumerationMethodName = decodeChars(prepareChars(""));
        classNameMemberName = decodeChars(prepareChars(""));
        nonNegativeCountMemberName = decodeChars(prepareChars(""));
        // Entries 0 to 32 fill the whole array. Entries 6 and 8 are type names for getDisplayName,
        // 14 is the suffix that getNestedProperty and getPropertyString test for, 16 is the value
        // getRemoteHost returns when there is no holder, 24 is the method setProperty calls, and
        // 31 is the result getFieldValueString returns on failure.
        messageKeys[0] = decodeChars(prepareChars(""));
        messageKeys[1] = decodeChars(prepareChars(""));
        messageKeys[2] = decodeChars(prepareChars(""));
        messageKeys[3] = decodeChars(prepareChars(""));
        messageKeys[4] = decodeChars(prepareChars(""));
        messageKeys[5] = decodeChars(prepareChars(""));
        messageKeys[6] = decodeChars(prepareChars(""));
        messageKeys[7] = decodeChars(prepareChars(""));
        messageKeys[8] = decodeChars(prepareChars(""));
        messageKeys[9] = decodeChars(prepareChars(""));
        messageKeys[10] = decodeChars(prepareChars(""));
        messageKeys[11] = decodeChars(prepareChars(""));
        messageKeys[12] = decodeChars(prepareChars(""));
        messageKeys[13] = decodeChars(prepareChars(""));
        messageKeys[14] = decodeChars(prepareChars(""));
        messageKeys[15] = decodeChars(prepareChars(""));
        messageKeys[16] = decodeChars(prepareChars(""));
        messageKeys[17] = decodeChars(prepareChars(""));
        messageKeys[18] = decodeChars(prepareChars(""));
        messageKeys[19] = decodeChars(prepareChars(""));
        messageKeys[20] = decodeChars(prepareChars(""));
        messageKeys[21] = decodeChars(prepareChars(""));
        messageKeys[22] = decodeChars(prepareChars(""));
        messageKeys[23] = decodeChars(prepareChars(""));
        messageKeys[24] = decodeChars(prepareChars(""));
        messageKeys[25] = decodeChars(prepareChars(""));
        messageKeys[26] = decodeChars(prepareChars(""));
        messageKeys[27] = decodeChars(prepareChars(""));
        messageKeys[28] = decodeChars(prepareChars(""));
        messageKeys[29] = decodeChars(prepareChars(""));
        messageKeys[30] = decodeChars(prepareChars(""));
        messageKeys[31] = decodeChars(prepareChars(""));
        messageKeys[32] = decodeChars(prepareChars(""));
    }

    /**
     * The logger name goes through the same two-step transform; it is initialized after the static
     * block, so prepareChars and decodeChars run here after every name field has been set.
     */
    private static Logger logger = Logger
            .getLogger(decodeChars(prepareChars("")));

	/**
	 * Parameter-type arrays shared by every call; each must match the exact signature of the
	 * target method, or the lookup fails with ReflectionException2.
	 */
	private static final Class[] stringParamTypes = { String.class };
	private static final Class[] booleanParamTypes = { boolean.class };
	/**
	 * Always passed together with booleanParamTypes, so the accessor method is called with the
	 * single argument false.
	 */
	private static final Object[] falseArgs = { false };
	private static final Class[] stringObjectParamTypes = { String.class, Object.class };
	/**
	 * Reads classNameMemberName and nameMemberName, so it must come after the static block;
	 * declared any earlier, it would capture nulls. The order sets which name is handed to
	 * invokeFirstMethod first.
	 */
	private static final String[] fallbackMemberNames = { classNameMemberName, nameMemberName, };
	/**
	 * Cacher for names we find via reflection; keyed by class name
	 */
	private static Map<String, NameCacheEntry> nameCache = new ConcurrentHashMap<String, NameCacheEntry>();

	/**
	 * Created after every other static field, so the shared instance exists only once all names
	 * are set.
	 */
	private static final TransactionRequestReflector instance = new TransactionRequestReflector();

	public static final TransactionRequestReflector getInstance()
	{
		return instance;
	}

	/**
	 * Returns true only when the target is an instance of the class named by targetClassName as
	 * seen from the target's own class loader. A null target returns false before any class
	 * loading.
	 */
	public boolean isLoadedTargetClass(Object target)
	{
        if(target == null)
        {
            return false;
        }
        Class loadedClass;
		try
		{
			// The name is resolved through the loader that defined the target. A same-named class
			// from another loader would be a different Class object, and the instance test would
			// then fail.
			loadedClass = ReflectionUtil.loadClass(targetClassName, false, target.getClass().getClassLoader());
		}
		catch (ReflectionException2 notfoundx)
		{
			// If the class cannot be loaded, a warning is logged and the target is treated as not
			// matching rather than raising an error.
			logger.warn(messageKeys[4]);
			return false;
		}
		return ReflectionUtil.isInstance(loadedClass, target);
	}

	public String getClassName(Object target)
	{
		return target.getClass().getName();
	}

	public String getSimpleClassName(Object target)
	{
		return target.getClass().getSimpleName();
	}

	/**
	 * Returns a name for the target's class, computed once and then served from nameCache. Only
	 * the type tests below fill the cache, so every call after the first for a class returns the
	 * stored string.
	 */
	public String getDisplayName(Object target)
	{
		final int kt = AgentFlags.controlFlag ? 1 : 0;
		NameCacheEntry value = nameCache.get(getClassName(target));
		if (value == null)
		{
			// The empty entry is stored before the lookup, and the code below writes into that
			// same object. Later calls for this class therefore find cachedName already set and
			// skip the type tests.
			value = new NameCacheEntry();
			nameCache.put(getClassName(target), value);
		}

		//
		// If we obtained a value, return it
		//
		if (value.cachedName != null)
		{
			return value.cachedName;
		}

		// The labeled block lets the first recognized type leave with break, so the later type
		// test and the simple-name fallback are skipped.
		lookup:
		try
		{
			//
			// Walk recognized classes
			//
			if (ReflectionUtil.isInstanceByName(messageKeys[6], target))
			{
				// When the target is an instance of the type named by messageKeys[6], the name
				// comes from calling nameMemberName with no arguments.
				value.cachedName = (String) ReflectionUtil.invokeMethod(target, nameMemberName);
				if (kt == 0) break lookup;
			}
			if (ReflectionUtil.isInstanceByName(messageKeys[8], target))
			{
				// For the type named by messageKeys[8], fallbackMemberNames is handed over in its
				// declared order, with classNameMemberName first and then nameMemberName.
				value.cachedName = (String) ReflectionUtil.invokeFirstMethod(target, fallbackMemberNames);
				if (kt != 0)
				{
					value.cachedName = target.getClass().getSimpleName();
				}
			}
			//
			// case when none found
			//
			else
			{
				// This else belongs to the second type test, so a target that matches neither test
				// gets its simple class name, for example a class a.b.Foo yields Foo.
				value.cachedName = target.getClass().getSimpleName();
			}
		}
		catch (Exception problemx)
		{
			// Any exception, including a ClassCastException from a non-String result, falls back
			// to the simple class name. That fallback is cached, so the failing lookup is not
			// retried for this class.
			logger.warn(messageKeys[5] + getClassName(target) + messageKeys[7] + problemx.getMessage());
			value.cachedName = target.getClass().getSimpleName();
		}

		return value.cachedName;
	}

	/**
	 * A null returned by the description method passes through the cast unchanged, so callers can
	 * receive null as well as "".
	 */
	public String getDescription(Object target)
	{
		String description = "";
		try
		{
			description = (String) ReflectionUtil.invokeMethod(target, descriptionMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[28] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			description = "";
		}
		return description;
	}

	/**
	 * The Integer from invokeIntegerMethod is unboxed into an int, and any reflection failure
	 * gives 0.
	 */
	public int getIntDescriptor(Object target)
	{
		int descriptor = 0;
		try
		{
			descriptor = (Integer) ReflectionUtil.invokeIntegerMethod(target, intDescriptorMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[18] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			descriptor = 0;
		}
		return descriptor;
	}

	/**
	 * Clamps the reflected count to zero or above. For example, a method returning -3 gives 0, 7
	 * stays 7, and a null result returns 0 early.
	 */
	public int getNonNegativeCount(Object target)
	{
		int count = 0;
		try
		{
			Integer inner = (Integer) ReflectionUtil.invokeIntegerMethod(target, nonNegativeCountMemberName);
			if (inner == null)
			{
				return 0;
			}

			count = inner;
			count = (count < 0) ? 0 : count;
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[3] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			count = 0;
		}
		return count;
	}

	/**
	 * The reflected path is cast straight to String, so a null from the target is returned as
	 * null. Only a reflection failure gives "".
	 */
	public String getPath(Object target)
	{
		String path = "";
		try
		{
			path = (String) ReflectionUtil.invokeMethod(target, pathMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[10] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			path = "";
		}
		return path;
	}

	/**
	 * Unlike the cast-based getters, this calls toString() on the result, so any return type
	 * becomes text. A null result raises NullPointerException, which is not the
	 * ReflectionException2 this handler catches.
	 */
	public String getQueryString(Object target)
	{
		String queryString = "";
		try
		{
			queryString = ReflectionUtil.invokeMethod(target, queryStringMemberName).toString();
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[26] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			queryString = "";
		}
		return queryString;
	}

	/**
	 * toString() is used here as in getQueryString, so a non-String result such as an enum
	 * constant comes back as its text form.
	 */
	public String getMethodString(Object target)
	{
		String method = "";
		try
		{
			method = ReflectionUtil.invokeMethod(target, methodStringMemberName).toString();
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[9] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			method = "";
		}
		return method;
	}

	public String getProtocol(Object target)
	{
		String protocol = "";
		try
		{
			protocol = (String) ReflectionUtil.invokeMethod(target, protocolMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[17] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			protocol = "";
		}
		return protocol;
	}

	/**
	 * Two-step lookup: first the holder object is fetched from the target, then
	 * nestedNameMemberName is called on it. A null holder gives messageKeys[16] rather than "",
	 * and a failure at either step gives "".
	 */
	public String getRemoteHost(Object target)
	{
		String remoteHost = "";
		try
		{
			Object inner = ReflectionUtil.invokeMethod(target, remoteHostHolderMemberName);
			if (inner != null)
			{
				remoteHost = (String) ReflectionUtil.invokeMethod(inner, nestedNameMemberName);
			}
			else
			{
				remoteHost = messageKeys[16];
			}
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[15] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			remoteHost = "";
		}
		return remoteHost;
	}

	public String getServerName(Object target)
	{
		String serverName = "";
		try
		{
			serverName = (String) ReflectionUtil.invokeMethod(target, serverNameMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[1] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			serverName = "";
		}
		return serverName;
	}

	/**
	 * Logs with the same message entry, messageKeys[1], that getServerName, getServletPath,
	 * getLocalName, getPathInfo and getLocalAddress use.
	 */
	public String getRequestUri(Object target)
	{
		String requestUri = "";
		try
		{
			requestUri = (String) ReflectionUtil.invokeMethod(target, requestUriMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[1] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			requestUri = "";
		}
		return requestUri;
	}

	public String getContextPath(Object target)
	{
		String contextPath = "";
		try
		{
			contextPath = (String) ReflectionUtil.invokeMethod(target, contextPathMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[2] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			contextPath = "";
		}
		return contextPath;
	}

	/**
	 * The -1 starting value is always replaced, by the returned Integer on success or by 0 on
	 * failure, so a failed lookup reports 0.
	 */
	public int getServerPort(Object target)
	{
		int serverPort = -1;
		try
		{
			serverPort = (Integer) ReflectionUtil.invokeMethod(target, serverPortMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[11] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			serverPort = 0;
		}
		return serverPort;
	}

	public String getScheme(Object target)
	{
		String scheme = "";
		try
		{
			scheme = (String) ReflectionUtil.invokeMethod(target, schemeMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[23] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			scheme = "";
		}
		return scheme;
	}

	/**
	 * Returns 0 when the port lookup fails, matching getServerPort's failure value.
	 */
	public int getLocalPort(Object target)
	{
		int localPort = 0;
		try
		{
			localPort = (Integer) ReflectionUtil.invokeMethod(target, localPortMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[22] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			localPort = 0;
		}
		return localPort;
	}

	public String getServletPath(Object target)
	{
		String servletPath = "";
		try
		{
			servletPath = (String) ReflectionUtil.invokeMethod(target, servletPathMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[1] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			servletPath = "";
		}
		return servletPath;
	}

	public String getLocalName(Object target)
	{
		String localServerName = "";
		try
		{
			localServerName = (String) ReflectionUtil.invokeMethod(target, localNameMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[1] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			localServerName = "";
		}
		return localServerName;
	}

	public String getPathInfo(Object target)
	{
		String pathInfo = "";
		try
		{
			pathInfo = (String) ReflectionUtil.invokeMethod(target, pathInfoMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[1] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			pathInfo = "";
		}
		return pathInfo;

	}

	public String getLocalAddress(Object target)
	{
		String localAddress = "";
		try
		{
			localAddress = (String) ReflectionUtil.invokeMethod(target, localAddressMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[1] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			localAddress = "";
		}
		return localAddress;
	}

	/**
	 * Calls stringArrayMethodName with arg as its single String argument, using
	 * ReflectionUtil.stringArgTypes. A null result or a reflection failure returns null, and the
	 * failure is logged at error level with arg placed between messageKeys[20] and
	 * messageKeys[21].
	 */
	public String[] getStringArrayProperty(Object target, String arg)
	{
		Object arrayObj = null;
		String[] answer = null;
		try
		{
			arrayObj = ReflectionUtil.invokeMethodWithArgs(target, stringArrayMethodName, ReflectionUtil.stringArgTypes, new Object[] { arg });
			if (arrayObj == null)
			{
				return null;
			}
			answer = (String[]) arrayObj;
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			/*
			 * exception to signal warning in log or not
			 */
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.error(messageKeys[20] + arg + messageKeys[21], reflectionThrowable);
			}
		}

		return answer;
	}

	/**
	 * Gathers the strings from the Enumeration returned by attributeNamesMemberName into a
	 * HashSet, so duplicates collapse and the source order is lost. If reflection fails partway,
	 * the names collected so far are still returned.
	 */
	public Set<String> getHeaderNames(Object target)
	{
		final int kt = AgentFlags.controlFlag ? 1 : 0;
		Set<String> headerNames = new HashSet<String>();
		Enumeration names = null;
		try
		{
			Object inner = ReflectionUtil.invokeMethod(target, attributeNamesMemberName);
			names = (Enumeration) inner;
			while (names.hasMoreElements())
			{
				headerNames.add((String) names.nextElement());
				if (kt != 0) break;
			}
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[32] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
		}
		return headerNames;
	}

	/**
	 * The map returned by the target is cast unchecked and returned as is, without copying; a
	 * failure yields null rather than an empty map.
	 */
	public Map<String, String[]> getParameterMap(Object target)
	{
		Map<String, String[]> parameters = null;
		try
		{
			parameters = (Map<String, String[]>) ReflectionUtil.invokeMethod(target, parameterMapMemberName);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[32] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			parameters = null;
		}
		return parameters;
	}

	/**
	 * Wraps each element of the reflected array in a RequestDetails holding the name from
	 * nestedNameMemberName and the element itself. A null array gives an empty list, and a failure
	 * on a later element keeps the entries already added.
	 */
	public List<RequestDetails> getCookies(Object target)
	{
		final int kt = AgentFlags.controlFlag ? 1 : 0;
		List<RequestDetails> answer = new ArrayList<RequestDetails>();
		try
		{
			Object inner = ReflectionUtil.invokeMethod(target, cookiesMemberName);
			Object[] cookies = (Object[]) inner;
			if (cookies == null)
			{
				return answer;
			}
			for (Object cookie : cookies)
			{
				answer.add(new RequestDetails((String) ReflectionUtil.invokeMethod(cookie, nestedNameMemberName), cookie));
				if (kt != 0) break;
			}
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[19] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
		}
		return answer;
	}

	/**
	 * Calls enumerationMethodName with arg as its only String argument; a failure returns null,
	 * not an empty enumeration.
	 */
	public Enumeration<String> getEnumerationProperty(Object target, String arg)
	{
		Enumeration<String> answer = null;
		try
		{
			answer = (Enumeration) ReflectionUtil.invokeMethodWithArgs(target, enumerationMethodName, stringParamTypes, new Object[] { arg });
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			/*
			 * exception to signal warning in log or not
			 */
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[0] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			answer = null;
		}

		return answer;
	}

	/**
	 * Looks up a single value by name through parameterMethodName; a null from the target passes
	 * through, and only a reflection failure gives "".
	 */
	public String getStringProperty(Object target, String arg)
	{
		String answer = "";
		try
		{
			answer = (String) ReflectionUtil.invokeMethodWithArgs(target, parameterMethodName, stringParamTypes, new Object[] { arg });
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			/*
			 * exception to signal warning in log or not
			 */
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[0] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			answer = "";
		}

		return answer;
	}

	/**
	 * Converts each enumerated value with toString() into an ArrayList, which keeps source order
	 * and duplicates. Values read before a failure are still returned.
	 */
	public List<String> getHeaderValues(Object target)
	{
		final int kt = AgentFlags.controlFlag ? 1 : 0;
		List<String> values = new ArrayList<String>();
		try
		{
			Object inner = ReflectionUtil.invokeMethod(target, headerValuesMemberName);
			Enumeration headerValues = (Enumeration) inner;
			while (headerValues.hasMoreElements())
			{
				values.add(headerValues.nextElement().toString());
				if (kt != 0) break;
			}
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[0] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
		}
		return values;
	}

	/**
	 * Fetches a container from the target, looks up the property on it, and returns either its
	 * string form or, when the property carries the messageKeys[14] suffix, the value of a named
	 * field of the looked-up object.
	 */
	public String getNestedProperty(Object target, String property)
	{
		String fieldName = null;
		String nestedResultStr = "";
		Object nestedResult = null;
		Object parentContainer = null;
		try
		{
			if (property.endsWith(messageKeys[14]))
			{
				// The name is split at the last '.' before the first '('. For example, if '(' is
				// at index 10 and the last '.' before it is at index 4, fieldName takes everything
				// from index 5 to the end and property keeps indexes 0 to 3. With no such '.',
				// dotPos is -1 and substring(0, -1) throws.
				int argsPos = property.indexOf('(');
				int dotPos = property.lastIndexOf('.', argsPos);
				fieldName = property.substring(dotPos + 1);
				property = property.substring(0, dotPos);
			}

			// The container comes from calling accessorMethodName with the single argument false;
			// a null container ends the lookup with "".
			Object container = ReflectionUtil.invokeMethodWithArgs(target, accessorMethodName, booleanParamTypes, falseArgs);
			if (container == null)
			{
				return "";
			}
			parentContainer = container;

			// The possibly shortened property name is passed as the only String argument of
			// propertyLookupMethodName on the container, not on the target.
			nestedResult = ReflectionUtil.invokeMethodWithArgs(parentContainer, propertyLookupMethodName, stringParamTypes, new Object[] { property });
			if (nestedResult == null)
			{
				return "";
			}
			if (fieldName == null)
			{
				nestedResultStr = nestedResult.toString();
			}
			else
			{
				nestedResultStr = getFieldValueString(nestedResult, fieldName);
			}
		}
		catch (Exception e)
		{
			// Catches every Exception, so reflection failures, casts and the substring error above
			// all end in "", with the property and the target's string form placed in the warning.
			logger.warn(messageKeys[12] + property + messageKeys[13] + target + "" + e.getMessage(), e);
			nestedResultStr = "";
		}

		return nestedResultStr;
	}

	/**
	 * Uses the same container and property lookup as getNestedProperty. A String attribute is
	 * returned as its own text, and any other attribute is returned as its class's fully qualified
	 * name.
	 */
	public String getNestedClassName(Object target, String nestedProperty)
	{
		String answer1 = "";
		Object attribute = null;
		Object parentContainer = null;
		try
		{
			Object parentContainer1 = ReflectionUtil.invokeMethodWithArgs(target, accessorMethodName, booleanParamTypes, falseArgs);
			if (parentContainer1 == null)
			{
				return "";
			}
			parentContainer = parentContainer1;

			attribute = ReflectionUtil.invokeMethodWithArgs(parentContainer, propertyLookupMethodName, stringParamTypes, new Object[] { nestedProperty });
			if (attribute == null)
			{
				return "";
			}
			if (attribute instanceof String)
			{
				answer1 = attribute.toString();
			}
			else
			{
				answer1 = attribute.getClass().getName();
			}
		}
		catch (Exception e)
		{
			logger.warn(messageKeys[0] + e.getMessage(), e);
			answer1 = "";
		}

		return answer1;
	}

	/**
	 * Returns the enumeration that enumerationMemberName gives on the container from the accessor;
	 * a null container or any exception yields null.
	 */
	public Enumeration<String> getAttributeNames(Object target)
	{
		Enumeration<String> answer = null;

		try
		{
			Object parentContainer2 = ReflectionUtil.invokeMethodWithArgs(target, accessorMethodName, booleanParamTypes, falseArgs);
			if (parentContainer2 == null)
			{
				return null;
			}
			Object parentContainer = parentContainer2;

			answer = (Enumeration<String>) ReflectionUtil.invokeMethod(parentContainer, enumerationMemberName);
		}
		catch (Exception e)
		{
			logger.warn(messageKeys[0] + e.getMessage(), e);
			answer = null;
		}

		return answer;
	}

	/**
	 * String.valueOf turns a null field value into the text "null", so this method never returns
	 * null on success. A reflection failure returns messageKeys[31] instead of "".
	 */
	public String getFieldValueString(Object target, String fieldname)
	{
		Object value = null;
		String valueStr = null;
		try
		{
			value = ReflectionUtil.getFieldValue(target, fieldname);
			valueStr = String.valueOf(value);
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[29] + fieldname + messageKeys[30]);
			}

			return messageKeys[31];
		}
		return valueStr;
	}

	public Map<String, String> getSessionAttributes(Object target)
	{
		return null;
	}

	/**
	 * Unlike the public getters, these package-level helpers let ReflectionException2 reach the
	 * caller and pass a null result through the cast.
	 */
	static String getSessionId(Object target) throws ReflectionException2
	{
		String sessionId = null;
		sessionId = (String) ReflectionUtil.invokeMethod(target, sessionIdMemberName);
		return sessionId;
	}

	static String getUserName(Object target) throws ReflectionException2
	{
		String userName = null;
		userName = (String) ReflectionUtil.invokeMethod(target, userNameMemberName);
		return userName;
	}

	/**
	 * Returns a boxed Boolean, so a null from the target stays null instead of becoming false.
	 */
	static Boolean getSecureFlag(Object target) throws ReflectionException2
	{
		Boolean secure = null;
		secure = (Boolean) ReflectionUtil.invokeMethod(target, secureMemberName);
		return secure;
	}

	/**
	 * Calls the method named by messageKeys[24] with the name and value as a String and an Object
	 * argument. A failure is logged at error level with the target's class name and is not
	 * rethrown.
	 */
	public void setProperty( Object target, String propertyName, Object propertyValue )
	{
		try
		{
			ReflectionUtil.invokeMethodWithArgs(target, messageKeys[24], stringObjectParamTypes,
					new Object[] { propertyName, propertyValue });
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.error(messageKeys[25] + target.getClass().getName(), reflectionThrowable);
			}
		}
	}

	/**
	 * Same suffix split as getNestedProperty, but the lookup runs directly on the target without
	 * fetching a container first. Only ReflectionException2 is caught, so a substring or cast
	 * error reaches the caller.
	 */
	public String getPropertyString(Object target, String property)
	{
		String fieldName = null;
		String nestedResultStr = "";
		Object nestedResult = null;
		try
		{
			if (property.endsWith(messageKeys[14]))
			{
				int argsPos = property.indexOf('(');
				int dotPos = property.lastIndexOf('.', argsPos);
				fieldName = property.substring(dotPos + 1);
				property = property.substring(0, dotPos);
			}

			nestedResult = ReflectionUtil.invokeMethodWithArgs(target, propertyLookupMethodName, stringParamTypes, new Object[] { property });
			if (nestedResult == null)
			{
				return "";
			}
			if (fieldName != null)
			{
				nestedResultStr = getFieldValueString(nestedResult, fieldName);
			}
			else
			{
				nestedResultStr = nestedResult.toString();
			}
		}
		catch (ReflectionException2 reflectionThrowable)
		{
			if (!reflectionThrowable.isLoggingSuppressed())
			{
				logger.warn(messageKeys[27] + reflectionThrowable.getMessage(), reflectionThrowable);
			}
			nestedResultStr = "";
		}
		return nestedResultStr;
	}

    /**
     * Makes a copy of the literal's characters, since toCharArray returns a new array. Only a
     * single-character input is changed, by XOR with 0x13, before decodeChars applies its own
     * per-position XOR.
     */
    private static final char[] prepareChars(String obfustr)
    {
        char[] str = obfustr.toCharArray();
        if (str.length == 1)
        {
            str[0] = (char) (str[0] ^ 0x13);
        }
        return str;
    }

    private static final String decodeChars(char[] str)
    {
        // Each character is XORed with a key chosen by its index modulo 5: remainders 0 to 3 pick
        // the four constants in the switch, and remainder 4 keeps the default 19. For example,
        // index 6 gives remainder 1 and key 0x20.
        for (int i = 0, str_Len = str.length; i < (str_Len = str_Len); i++)
        {
            char cp0 = str[i];

            int keyCnst0 = i % 5;
            int byteKey = 19;

            switch (keyCnst0)
            {
            case 0:
                byteKey = 0x7b;
                break;
            case 1:
                byteKey = 0x20;
                break;
            case 2:
                byteKey = 0x5c;
                break;
            case 3:
                byteKey = 0x7c;
                break;
            }

            // The array is changed in place, which is safe here because prepareChars always hands
            // over a fresh copy.
            str[i] = (char) (cp0 ^ byteKey);
        }

        // Interning returns one canonical String per distinct value, so equal names produced here
        // share a single instance.
        return (new String(str)).intern();
    }

}
