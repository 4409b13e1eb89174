/*
 * Maps JDBC connection URLs to a JDBCProvider by prefix, and reads a vendor name from a driver
 * connection through a no-argument method found by reflection. findProvider tests the lowercased
 * URL against the prefix table and stores every answer in providerCache, including OTHER.
 * resolveVendorName first tries a method cached for the target connection's class. If there is
 * none and the provider still has a registered method name, it asks findVendorMethod, which probes
 * the provider's connection class names and keeps a method only when canInvoke runs it without
 * error. Any failure removes the provider from providerMethodNames, and nothing in this class puts
 * it back, so discovery stays off for it. tagConnection names connections and counts name and URL
 * hits.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectionVendorResolver {
  private static final Logger log;

  /**
   * Private and written only in the static block, so after class initialization this plain HashMap
   * is only read.
   */
  private static Map<String, JDBCProvider> urlPrefixProviders;
  /**
   * Membership here is what allows reflective discovery in resolveVendorName, and a failure
   * removes the provider for good.
   */
  private static ConcurrentMap<JDBCProvider, Object> providerMethodNames;

  private static Object lock;
  /**
   * Incremented by tagConnection: nameHits when the connection already had a name, urlHits when
   * the metadata URL was used instead.
   */
  private static volatile int nameHits;
  private static volatile int urlHits;
  /**
   * Keyed by the target connection's runtime class, so later calls on that class skip probing
   * while the entry lasts. It is created with WEAK reference types for both key and value.
   */
  private static Map<Class, Method> vendorMethodCache;

  /**
   * Keys are the URLs exactly as passed in, not lowercased, so URLs that differ only in case get
   * separate entries.
   */
  protected static Map<String, JDBCProvider> providerCache;

  /**
   * Static initializers run in textual order, so this array exists before the static block reads
   * entries 9, 12 and 16. Declared after that block, it would feed null values to
   * ConcurrentHashMap.put, which throws.
   */
  private static final String[] strings = new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

  static {
	log = Logger.getLogger(xorDecode(toXorChars("")));

	urlPrefixProviders = new HashMap(32);
	providerMethodNames = new ConcurrentHashMap(8);
	lock = new Object();
	vendorMethodCache = new ReferenceCache(32, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK);

	providerCache = new ConcurrentHashMap(32);

	// Providers with no entry here, such as DERBY or SYBASE, never reach findVendorMethod, so
	// resolveVendorName returns null for them.
	providerMethodNames.put(JDBCProvider.ORACLE, strings[9]);
	providerMethodNames.put(JDBCProvider.MYSQL, strings[9]);
	providerMethodNames.put(JDBCProvider.POSTGRES, strings[9]);
	providerMethodNames.put(JDBCProvider.JTDS_SQL_SERVER, strings[9]);
	providerMethodNames.put(JDBCProvider.SQL_SERVER, strings[16]);
	providerMethodNames.put(JDBCProvider.JNET_SQL_SERVER, strings[16]);
	providerMethodNames.put(JDBCProvider.DB2, strings[12]);

	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.ORACLE);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.MYSQL);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.DB2);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.DERBY);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.SQL_SERVER);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.SYBASE);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.POINTBASE);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.POSTGRES);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.JNET_SQL_SERVER);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.JTDS_SQL_SERVER);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.ADVANTAGE);
	urlPrefixProviders.put(xorDecode(toXorChars("")), JDBCProvider.INFORMIX);

	// Runs once, at class initialization, passing 60 and 1800 in seconds to the scheduler.
	AgentConfiguration.getScheduler().schedulePeriodic(new BatchCountReporter(), 60L, 1800L, AgentTimeUnit.SECONDS);
  }

  /**
   * Returns null when there is no cached method, the provider has no registered name, probing
   * finds nothing, or any step throws. A freshly found method has already run once inside
   * canInvoke, so on first discovery it runs twice.
   */
  protected static String resolveVendorName(JdbcConnectionInfo connectionInfo)
  {
	String vendorName = null;

	Method vendorMethod = vendorMethodCache.get(connectionInfo.targetConnection.getClass());
	if (vendorMethod != null)
	  try {
		vendorName = (String)vendorMethod.invoke(connectionInfo.targetConnection, new Object[0]);
	  } catch (Throwable e) {
		// A cached method that now throws or returns a non-String is dropped, and its provider
		// loses discovery, so the next call for this class returns null without probing.
		log.error(strings[26] + vendorMethod + strings[24] + connectionInfo.targetConnection.getClass() + strings[18], e);
		vendorMethodCache.remove(connectionInfo.targetConnection.getClass());
		providerMethodNames.remove(connectionInfo.getProvider());
	  }
	else if (providerMethodNames.containsKey(connectionInfo.getProvider())) {
	  try {
		vendorMethod = findVendorMethod(connectionInfo);
		if (vendorMethod != null) {
		  if (log.isDebugEnabled()) {
			log.debug(strings[19] + connectionInfo.getProvider() + strings[22] + connectionInfo.connection.getClass() + strings[25] + connectionInfo.targetConnection.getClass() + strings[23] + vendorMethod);
		  }
		  vendorName = (String)vendorMethod.invoke(connectionInfo.targetConnection, new Object[0]);
		  vendorMethodCache.put(connectionInfo.targetConnection.getClass(), vendorMethod);
		} else {
		  // No candidate class gave an invocable method, so later connections of this provider
		  // skip the probe.
		  providerMethodNames.remove(connectionInfo.getProvider());
		  log.info(strings[21] + connectionInfo.getProvider() + strings[22] + connectionInfo.connection.getClass() + strings[10] + connectionInfo.targetConnection.getClass().getName() + strings[17]);
		}
	  }
	  catch (Throwable e) {
		// Also reached when findVendorMethod throws one of its declared exceptions, such as the
		// DB2 branch's uncaught ReflectionException2.
		log.error(strings[27] + connectionInfo.getProvider() + strings[22] + connectionInfo.connection.getClass() + strings[20] + connectionInfo.targetConnection.getClass() + strings[17], e);

		providerMethodNames.remove(connectionInfo.getProvider());
	  }
	}

	return vendorName;
  }

  /**
   * Every prefix is tested without stopping at a match, so when two prefixes match, the one
   * HashMap iteration yields last wins. Because OTHER is cached as well, repeat lookups of the
   * same URL string skip the scan.
   */
  public static JDBCProvider findProvider(String connectionURL) {
	// When AgentFlags.flag is set, the loop ends after the first prefix in iteration order,
	// whether or not it matched.
	int flag = AgentFlags.flag ? 1 : 0;

	JDBCProvider provider = providerCache.get(connectionURL);
	if (provider == null) {
	  String url = connectionURL;

	  Iterator it = urlPrefixProviders.keySet().iterator();
	  while (it.hasNext()) {
		String prefix = (String)it.next();
		// Example: a URL matching prefix A and then prefix B is first cached as A, then
		// overwritten with B at the next put.
		if (url.toLowerCase().startsWith(prefix)) {
		  provider = urlPrefixProviders.get(prefix);
		  log.info(strings[4] + url + strings[3] + provider);

		  providerCache.put(url, provider);
		}
		if (flag != 0) {
		  break;
		}
	  }
	  if (provider == null) {
		provider = JDBCProvider.OTHER;
	  }

	  // Stores the final choice for this URL, replacing any entry written inside the loop.
	  providerCache.put(url, provider);

	  if (log.isDebugEnabled()) {
		log.debug(strings[4] + url + strings[3] + provider.name());
	  }

	  return provider;
	}

	return provider;
  }

  /**
   * Returns the first candidate method that canInvoke accepts, or null for providers outside the
   * three groups or when no candidate works.
   */
  static Method findVendorMethod(JdbcConnectionInfo matchedInfo) throws ReflectionException2, NoSuchMethodException
  {
	int flag = AgentFlags.flag ? 1 : 0;

	Method result = null;
	// Providers are grouped by the vendor method name registered for them in providerMethodNames
	switch (matchedInfo.getProvider()) {
	case ORACLE:
	case MYSQL:
	case POSTGRES:
	case JTDS_SQL_SERVER:
	{
	  // Candidate class names are tried in array order. A non-silent ReflectionException2 for one
	  // class is logged at debug, and the next class is tried.
	  String[] classNames = matchedInfo.getProvider().getConnectionClassName();

	  int length = classNames.length;
	  int i = 0;
	  do {
		if (i >= length) {
		  break;
		}
		String clazz = classNames[i];
		try {
		  result = ReflectionUtil.findMethod(clazz, strings[9], matchedInfo.targetConnection, new Class[0]);
		  // With the flag clear, the loop exits holding a method only after it both resolves and
		  // runs. A rejected method is reset to null so that a later miss cannot return it.
		  if (canInvoke(matchedInfo, result) && flag == 0) {
			break;
		  }
		  result = null;
		} catch (ReflectionException2 e) {
		  if (!e.isSilent())
			log.debug(strings[14] + matchedInfo.getProvider() + strings[13] + result + strings[10] + matchedInfo.targetConnection.getClass().getName() + strings[11] + e.getMessage());
		}
		i++;
	  } while (flag == 0);
	  break;
	}
	case SQL_SERVER:
	case JNET_SQL_SERVER:
	{
	  // Same probe as the first group, using method-name entry 16.
	  String[] classNames = matchedInfo.getProvider().getConnectionClassName();

	  int length = classNames.length;
	  int i = 0;
	  do {
		if (i >= length) {
		  break;
		}
		String clazz = classNames[i];
		try {
		  result = ReflectionUtil.findMethod(clazz, strings[16], matchedInfo.targetConnection, new Class[0]);
		  if (canInvoke(matchedInfo, result) && flag == 0) {
			break;
		  }
		  result = null;
		} catch (ReflectionException2 e) {
		  if (!e.isSilent())
			log.debug(strings[14] + matchedInfo.getProvider() + strings[13] + strings[16] + strings[10] + matchedInfo.targetConnection.getClass().getName() + strings[11] + e.getMessage());
		}
		i++;
	  } while (flag == 0);
	  break;
	}
	case DB2:
	  // There is one fixed class name, entry 15, and no try block, so a ReflectionException2 here
	  // escapes to resolveVendorName's catch, which drops the provider.
	  result = ReflectionUtil.findMethod(strings[15], strings[12], matchedInfo.targetConnection, new Class[0]);
	  if (!canInvoke(matchedInfo, result)) {
		result = null;
	  }
	  break;
	default:
	  break;
	}

	return result;
  }

  /**
   * Probes by really calling the method on the target connection and discarding its result. Any
   * Exception gives false and an info log; this includes InvocationTargetException from the driver
   * and a NullPointerException for a null method. Errors propagate.
   */
  static boolean canInvoke(JdbcConnectionInfo matchedInfo, Method result)
  {
	try {
	  result.invoke(matchedInfo.targetConnection, new Object[0]);
	  return true;
	} catch (Exception e) {
	  log.info(strings[6] + matchedInfo.getProvider() + strings[7] + result + strings[5] + matchedInfo.targetConnection.getClass().getName() + strings[8] + e.getMessage());
	}

	return false;
  }

  /**
   * With the flag clear, returns the connection's existing name and counts a name hit. Otherwise
   * it falls back to the metadata URL, stores it as the name, counts a URL hit and returns it. If
   * the URL is null too, the connection is named provider.getVendor(), provider.name() is
   * returned, and neither counter changes.
   */
  static String tagConnection(Connection connection, JDBCProvider provider, JdbcConnectionInfo vinfo) throws SQLException
  {
	int flag = AgentFlags.flag ? 1 : 0;

	String resolvedName = JdbcInterceptors.getConnectionName(connection);

	if (resolvedName == null) {
	  resolvedName = vinfo.getMetaData().getURL();
	  if (resolvedName == null) {
		JdbcInterceptors.setConnectionName(connection, provider.getVendor());
		return provider.name();
	  }
	  JdbcInterceptors.setConnectionName(connection, resolvedName);

	  if (log.isDebugEnabled()) {
		log.debug(strings[2] + connection.getClass() + strings[1] + resolvedName + strings[0]);
		if (flag != 0) {
		  JdbcInterceptors.setConnectionName(connection, provider.getVendor());
		  return provider.name();
		}
	  }
	  urlHits += 1;
	  if (flag == 0) {
		return resolvedName;
	  }
	}
	nameHits += 1;

	return resolvedName;
  }

  static int getNameHits()
  {
	return nameHits;
  }

  static int getUrlHits() {
	return urlHits;
  }

  static Logger getLog() {
	return log;
  }

  /**
   * Stores the given count and returns the same value.
   */
  static int setNameHits(int nameHits) {
	ConnectionVendorResolver.nameHits = nameHits;
	return nameHits;
  }

  static int setUrlHits(int urlHits) {
	ConnectionVendorResolver.urlHits = urlHits;
	return urlHits;
  }

  /**
   * Only a one-character array is changed, by XOR with 0x51, before xorDecode applies its
   * position-0 key to it; longer arrays pass through as they are.
   */
  private static char[] toXorChars(String string) {
	char[] cs = string.toCharArray();
	if (cs.length == 1)
	  cs[0] = (char)(cs[0] ^ 0x51);
	return cs;
  }

  // Decodes an obfuscated string constant with a five-byte rolling XOR key
  private static String xorDecode(char[] cs) {
	int len = cs.length;
	// Overwrites the caller's array in place; position 7, for example, takes the key for 7 mod 5 =
	// 2.
	char[] chars = cs; for (int pos = 0; (len > pos); ++pos) { int length = chars.length;
	  int index = pos;
	  char c = chars[index];
	  switch (pos % 5) {
	  case 0:
		chars[index] = (char)(c ^ 'x');
		break;
	  case 1:
		chars[index] = (char)(c ^ 'q');
		break;
	  case 2:
		chars[index] = (char)(c ^ 'd');
		break;
	  case 3:
		chars[index] = (char)(c ^ '\b');
		break;
	  default:
		chars[index] = (char)(c ^ 'Q');
	  }
	  len = length;
	}
	// Interning makes equal constants share one String instance.
	return new String(cs).intern();
  }
}
