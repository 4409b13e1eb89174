/*
 * Works out, on first use, facts about one JDBC connection for an exit call: its URL, database
 * name, vendor, product version, and the server, instance and sid parsed from the URL. Most
 * getters compute their value from the target or raw connection and its metadata, then keep it in
 * a field that later calls return. resolveUrl is the hub: it picks the target connection, asks the
 * vendor resolver, applies any matching JDBC definition rule and tags the connection with an id.
 * Parsed URLs are shared across instances through a bounded static cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinitionLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.sql.JdbcUrlParser;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class JdbcConnectionInfo extends ExitCall
{
  /**
   * Message texts and lookup keys below are used by index; each entry passes through prepare and
   * decode once at class load.
   */
  private static final Logger logger = Logger.getLogger(decode(prepare("")));
  private static final String[] STRINGS = {
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare(""))
  };
  /**
   * Volatile so that the double-checked creation in ensureSqlInfoCache hands other threads a fully
   * built cache; it stays null until the first lookup.
   */
  private static volatile BoundedCache<String, JdbcUrlParser> sqlInfoCache;
  private String url = null;
  private String databaseName = null;
  /**
   * When set, loadSqlInfo parses this instead of calling resolveUrl.
   */
  private String urlOverride;
  /**
   * Null means vendor details are not loaded yet; the instance, server and sid getters call
   * loadVendorInfo while it stays null.
   */
  JdbcUrlParser sqlInfo = null;
  String instanceName = null;
  String serverName = null;
  String sid = null;
  String vendor = null;

  private String productVersion = null;
  protected Connection connection;
  protected Connection targetConnection;
  private JDBCProvider provider;
  protected boolean wrapped;
  private DatabaseMetaData metaData;
  private String connectionId;
  protected JdbcStringRule urlRule;

  /**
   * Makes the next instance, server or sid getter parse the URL again.
   */
  public void clearSqlInfo()
  {
    this.sqlInfo = null;
  }

  public JdbcConnectionInfo(ExitCallInterceptor callInterceptor)
  {
    super(callInterceptor);
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  /**
   * Cached once non-null. For every provider other than DB2 the name is the resolved URL. For DB2
   * it comes from tagging the target connection, and a failure is logged and returns null without
   * caching, so the next call tries again.
   */
  public String getDatabaseName()
  {
    if (this.databaseName != null) {
      return this.databaseName;
    }
    if (getProvider() != JDBCProvider.DB2) {
      this.databaseName = resolveUrl();
      return this.databaseName;
    }
    try {
      this.databaseName = ConnectionVendorResolver.tagConnection(this.targetConnection, getProvider(), this);
    } catch (Exception e) {
      logger.warn(STRINGS[0], e);
      return null;
    }
    return this.databaseName;
  }

  public String resolveUrl() {
    // The fallback flag picks between two paths. At zero, the tagConnection result ends resolution
    // and an existing connection tag is reused. When nonzero, the wrapped connection is wrapped
    // again, the transaction-context check still runs, and a fresh id replaces any existing tag.
    int i = AgentCounters.fallbackFlag;
    try {
      // A URL set through setUrl or by an earlier call returns at once, skipping rule matching and
      // connection tagging.
      if (this.url != null) {
        return this.url;
      }

      // A wrapped connection is used as it is and its class is registered; a raw one is wrapped
      // first.
      if (this.wrapped) {
        this.targetConnection = this.connection;

        ConnectionClassRegistry.getInstance().register(this.targetConnection.getClass());

        if (i != 0)
          this.targetConnection = InstrumentationRefresher.getInstance().wrap(this.connection);
      }
      else {
        this.targetConnection = InstrumentationRefresher.getInstance().wrap(this.connection);
      }
      this.url = null;
      // Ask the connection first; fall back to the metadata URL while a transaction is active
      resolve: {
        if (this.targetConnection != null) {
          this.url = ConnectionVendorResolver.resolveVendorName(this);
          if (this.url != null) break resolve;
          this.url = ConnectionVendorResolver.tagConnection(this.targetConnection, getProvider(), this);
          if (i == 0) break resolve;
        }

        // Reached when there is no target connection or the flag is nonzero. Only an active
        // transaction context leads to a metadata query, and a null metadata URL falls back to the
        // provider's enum name, for example DB2.
        TransactionContext4 ctx = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();

        if ((ctx != null) && (ctx.isActive())) {
          this.url = getMetaData().getURL();
          if (this.url == null) {
            this.url = getProvider().name();
          }
        }
      }

      if (logger.isTraceEnabled()) {
        logger.trace(STRINGS[15] + getProvider() + STRINGS[16] + this.url);
      }
      // A matching JDBC definition replaces the URL with the rule's pattern, so every URL matching
      // one rule reports the same value.
      this.urlRule = TransactionDefinitionLoader.findJdbcDefinition(this.url);
      if (this.urlRule != null) {
        this.url = this.urlRule.getPattern();
      }

      // Tagging uses the raw connection when no target connection was resolved.
      Connection resolvedConnection = this.targetConnection == null ? this.connection : this.targetConnection;

      if (JdbcInterceptors.hasConnectionTag(resolvedConnection)) {
        this.connectionId = JdbcInterceptors.getConnectionTag(resolvedConnection);

        if (i != 0) {
          this.connectionId = resolveConnectionId(resolvedConnection);
          JdbcInterceptors.setConnectionTag(resolvedConnection, this.connectionId);
        }

      }
      else
      {
        this.connectionId = resolveConnectionId(resolvedConnection);
        JdbcInterceptors.setConnectionTag(resolvedConnection, this.connectionId);
      }
      return this.url;
    }
    catch (Exception e) {
      // Any exception is logged and null is returned; a URL assigned before the failure stays in
      // the field and is returned by the next call.
      logger.warn(STRINGS[0], e);
    }return null;
  }

  /**
   * If the property named by STRINGS[10] is set to any value, each call returns a new random UUID.
   * Otherwise the id is queried only for connections whose class name starts with STRINGS[4] and
   * whose product name and version start with the expected texts: the first column of the first
   * row of the STRINGS[11] query. Every other case gives null.
   */
  private String resolveConnectionId(Connection connection)
  {
    String sid1 = PropertyUtil.getProperty(STRINGS[10]);
    if (sid1 != null) {
      return UUID.randomUUID().toString();
    }

    if ((connection != null) && (connection.getClass().getName().startsWith(STRINGS[4]))) try {
        DatabaseMetaData metaData = connection.getMetaData();
        // indexOf(...) != 0 means the text does not start with the expected value.
        if ((metaData.getDatabaseProductName().indexOf(STRINGS[6]) != 0) || (metaData.getDatabaseProductVersion().indexOf(STRINGS[9]) != 0))
        {
          return null;
        }
        Statement statement = connection.createStatement();
        String sid2;
        // The nested finally blocks close the result set and the statement even when the query or
        // read fails.
        try {
          ResultSet set = statement.executeQuery(STRINGS[11]);
          try {
            set.next();
            sid2 = set.getString(1);
          } finally {
            set.close();
          } } finally {
          statement.close();
        }
        if (logger.isDebugEnabled()) {
          logger.debug(STRINGS[5] + connection + STRINGS[8] + sid2);
        }
        return sid2;
      } catch (SQLException e) {
        logger.error(STRINGS[3], e);
        // With the flag at zero, a SQL failure returns null at once; otherwise it falls through to
        // the debug message and still returns null.
        if (AgentCounters.fallbackFlag == 0) {
          return null;
        }
      }
    logger.debug(STRINGS[7]);
    return null;
  }

  /**
   * Can return null when no URL resolves, because loadVendorInfo then leaves the field unset.
   */
  public String getInstanceName()
  {
    if (this.sqlInfo == null) {
      loadVendorInfo();
    }

    return this.instanceName;
  }

  public String getServerName()
  {
    if (this.sqlInfo == null) {
      loadVendorInfo();
    }

    return this.serverName;
  }

  /**
   * A known provider supplies its vendor string, and with the flag at zero that ends the lookup;
   * otherwise the metadata product name replaces it. OTHER or undetected providers always ask the
   * metadata, and an empty name becomes OTHER's vendor.
   */
  public String getDatabaseProductName()
  {
    if (this.vendor == null) {
      // Storing the detected provider here stops getProvider from running detection again.
      this.provider = getProvider();

      if ((this.provider != null) && (this.provider != JDBCProvider.OTHER)) {
        this.vendor = getProvider().getVendor();

        if (AgentCounters.fallbackFlag == 0)
          return this.vendor;
      }
      try
      {
        this.vendor = getMetaData().getDatabaseProductName();
        if (StringUtils.isEmpty(this.vendor))
          this.vendor = JDBCProvider.OTHER.getVendor();
      }
      catch (Exception e)
      {
        // On failure the vendor keeps the provider's value or stays null, and a null vendor is
        // looked up again on the next call.
        logger.warn(STRINGS[2] + e);
      }
    }

    return this.vendor;
  }

  public void setMetaData(DatabaseMetaData meteData)
  {
    this.metaData = meteData;
  }

  /**
   * Cached after the first fetch and can be preset through setMetaData. The target connection is
   * preferred; with the flag nonzero, the raw connection's metadata replaces it.
   */
  protected DatabaseMetaData getMetaData() throws SQLException {
    if (this.metaData == null) {
      if (this.targetConnection != null) {
        this.metaData = this.targetConnection.getMetaData();
        if (AgentCounters.fallbackFlag != 0)
          this.metaData = this.connection.getMetaData();
      }
      else {
        this.metaData = this.connection.getMetaData();
      }
    }
    return this.metaData;
  }

  /**
   * Detection is not stored here, so each call repeats it until setProvider or
   * getDatabaseProductName stores a provider.
   */
  public JDBCProvider getProvider() {
    if (this.provider == null) {
      return detectProvider();
    }
    return this.provider;
  }

  public void setProvider(JDBCProvider provider) {
    this.provider = provider;
  }

  /**
   * Looks the provider up by the class name of the target connection, or of the raw one. Any
   * Throwable records OTHER for that class name in the resolver's providerCache and returns OTHER.
   */
  private JDBCProvider detectProvider() {
    Connection resolvedTarget = this.targetConnection != null ? this.targetConnection : this.connection;
    String className = resolvedTarget.getClass().getName();
    JDBCProvider detected;
    try {
      detected = ConnectionVendorResolver.findProvider(className);
    } catch (Throwable e) {
      logger.error(STRINGS[17] + resolvedTarget.getClass(), e);
      ConnectionVendorResolver.providerCache.put(className, JDBCProvider.OTHER);
      detected = JDBCProvider.OTHER;
    }

    return detected;
  }

  public String getSid() {
    if (this.sqlInfo == null) {
      loadVendorInfo();
    }

    return this.sid;
  }

  /**
   * Fills sid, server and instance from the parsed URL. Then, for a Sybase connection whose class
   * name matches one of two prefixes, a driver-specific reader fills only the fields still empty,
   * taking the server from index 0 and the instance from index 1 of getConnectionParts.
   */
  private void loadVendorInfo()
  {
    loadSqlInfo();
    ConnectionInfoSource sybaseReader = null;
    Connection resolvedTarget = this.targetConnection != null ? this.targetConnection : this.connection;
    if (getProvider().equals(JDBCProvider.SYBASE)) {
      String clName = resolvedTarget.getClass().getName();
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[13] + clName);
      }

      if (clName.startsWith(STRINGS[14]))
        sybaseReader = ConnectionInfoExtractor.getInstance();
      else if (clName.startsWith(STRINGS[12])) {
        sybaseReader = ReflectiveVersionParser.getInstance();
      }
    }

    if (sybaseReader != null) {
      if (StringUtils.isEmpty(this.sid))
        this.sid = sybaseReader.getConnectionUrl(resolvedTarget);
      if ((StringUtils.isEmpty(this.serverName)) || (StringUtils.isEmpty(this.instanceName))) {
        String[] targetInfo = sybaseReader.getConnectionParts(resolvedTarget);
        if (StringUtils.isEmpty(this.serverName))
          this.serverName = targetInfo[0];
        if (StringUtils.isEmpty(this.instanceName))
          this.instanceName = targetInfo[1];
      }
    }
  }

  /**
   * Each distinct URL is parsed once through the shared cache. For example, host db1 with port
   * 5000 gives serverName db1 and instanceName "5000". The sid is always overwritten with the
   * parsed database name, even when that is null. With no URL, sqlInfo stays null and the getters
   * retry on each call.
   */
  private void loadSqlInfo()
  {
    try {
      String url = null;
      if (this.urlOverride != null) {
        url = this.urlOverride;
      } else {
        url = resolveUrl();
      }
      if (url != null) {
        this.sqlInfo = getCachedSqlInfo(url);
        if (this.sqlInfo == null) {
          this.sqlInfo = new JdbcUrlParser(url);
          this.sqlInfo.parse();
          cacheSqlInfo(url, this.sqlInfo);
        }
        if (this.sqlInfo.getHost() != null) {
          this.serverName = this.sqlInfo.getHost();
          this.instanceName = String.valueOf(this.sqlInfo.getPort());
        }
        this.sid = this.sqlInfo.getDatabaseName();
      }
    }
    catch (Exception e) {
      logger.warn(STRINGS[18], e);
    }
  }

  private static JdbcUrlParser getCachedSqlInfo(String url) {
    ensureSqlInfoCache();

    return sqlInfoCache.get(url);
  }

  private static void cacheSqlInfo(String url, JdbcUrlParser sqlInfo)
  {
    ensureSqlInfoCache();
    sqlInfoCache.put(url, sqlInfo);
  }

  /**
   * The cache is created at most once, under the class lock, sized from the agent's maximum buffer
   * size with 20 as its second argument.
   */
  private static void ensureSqlInfoCache() {
    if (sqlInfoCache == null)
      synchronized (JdbcConnectionInfo.class) {
        if (sqlInfoCache == null)
          sqlInfoCache = new BoundedCache(TransactionMonitorAgentService.getMaxBufferSize(), 20);
      }
  }

  public void setInstanceName(String instanceName)
  {
    this.instanceName = instanceName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public void setSid(String sid) {
    this.sid = sid;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  /**
   * A failure is logged and leaves productVersion null, so the metadata is queried again on the
   * next call.
   */
  public String getProductVersion() {
    if (this.productVersion == null) {
      try {
        this.productVersion = getMetaData().getDatabaseProductVersion();
      } catch (Exception e) {
        logger.warn(STRINGS[1], e);
        this.productVersion = null;
      }
    }

    return this.productVersion;
  }

  public void setProductVersion(String productVersion)
  {
    this.productVersion = productVersion;
  }

  public void setUrlOverride(String urlOverride)
  {
    this.urlOverride = urlOverride;
  }

  public String getConnectionId()
  {
    return this.connectionId;
  }

  /**
   * Only a one-character input is changed, by XOR with 0x1b; longer or empty input reaches decode
   * unchanged.
   */
  private static char[] prepare(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x1b;
    }
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by its index modulo 5, then interns the result
   * so equal texts share one instance.
   */
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 89;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 40;
          break;
        default:
          key = 27;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
