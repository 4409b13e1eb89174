/*
 * Keeps the sets of JDBC driver, connection, statement, prepared statement, callable statement and
 * result set class names that the transaction monitor works with, plus two Oracle-specific
 * statement sets. The sets start empty. initialize first reflects over this class's public String
 * constants and files each value into a set by matching substrings in the constant's field name.
 * It then adds class names read from the TransactionMonitor configuration. A name registered as a
 * prepared statement is kept out of the callable set in both steps, and the getters hand callers
 * the live sets.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Constants, name patterns, log messages and configuration keys are all built by xorDecode during
 * class initialisation, in textual order, before any instance can exist.
 */
public class JdbcClassNameRegistry {
	/**
	 * Final but assigned in the static block near the end of the class, which runs after
	 * decodedStrings is built, so it is set before any instance method can log.
	 */
	private static final Logger logger;

	/**
	 * Both the field names and the values matter here: scanStaticFieldClassNames reads every
	 * public field through getFields and chooses its set from substrings of the field name. A new
	 * public field must therefore be a String, because the cast in the scan would throw and end it
	 * early. Its name decides which set, if any, receives its value.
	 */
	public static final String MYSQL_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_0_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_0_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_0_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_1_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MYSQL_5_1_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String SQLSERVER_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SQLSERVER_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SQLSERVER_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SQLSERVER_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String WL_SQLSERVER_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WL_SQLSERVER_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WL_SQLSERVER_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String TERADATA_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String TERADATA_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String TERADATA_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String TERADATA_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String JTDS_CONNECTION_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String JTDS_CONNECTION_CLASS_NAME_2 = xorDecode(xorEncode(""));
	public static final String JTDS_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JTDS_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JTDS_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JTDS_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JTDS_CACHED_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String JSQL_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_STATEMENT_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_2 = xorDecode(xorEncode(""));
	public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_3 = xorDecode(xorEncode(""));
	public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String JSQL_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	
	public static final String JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String JSQL_RESULTSET_UNOBFUSCATED_CLASS_NAME = xorDecode(xorEncode(""));
	
	
	public static final String IBM_MSSQL_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String IBM_MSSQL_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String IBM_MSSQL_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String MERLIA_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MERLIA_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MERLIA_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MERLIA_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MERLIA_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MERLIA_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DB2_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DATADIRECT_DB2_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DATADIRECT_DB2_JEE_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DB2_TYPE_2_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_2_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DB2_TYPE_3_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_3A_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_3B_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_TYPE_3_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DB2_10_DOT_5_TYPE_1_DRIVER_NAME = xorDecode(xorEncode(""));
	public static final String DB2_10_DOT_5_TYPE_2_DRIVER_NAME = xorDecode(xorEncode(""));
	public static final String DB2_10_DOT_5_TYPE_3_DRIVER_NAME = xorDecode(xorEncode(""));
	public static final String DB2_10_DOT_5_TYPE_1_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_10_DOT_5_TYPE_2_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DB2_10_DOT_5_TYPE_3_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String AS400_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String AS400_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String AS400_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String AS400_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String AS400_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	/**
	 * Oracle fields are matched a second time against the two Oracle patterns in a separate block,
	 * so one of these values can sit in a generic set and an Oracle set at once.
	 */
	public static final String ORACLE_CONNECTION_CLASS_NAME_9i = xorDecode(xorEncode(""));
	
	public static final String ORACLE_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_PREPARED_STATEMENT_WRAPPER = xorDecode(xorEncode(""));
	public static final String ORACLE_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	
	public static final String ORACLE_LITE_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_LITE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ORACLE_LITE_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));
	
	public static final String POSTGRES_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String POSTGRES_8_CONNECTION_1_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_CONNECTION_2_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_CONNECTION_3_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String POSTGRES_8_STATEMENT_1_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_STATEMENT_2_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_STATEMENT_3_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_7_STATEMENT_4_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String POSTGRES_8_CALLABLE_STATEMENT_1_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POSTGRES_8_CALLABLE_STATEMENT_2_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String POSTGRES_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String SYBASE_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_5_5_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_5_5_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_5_5_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String SYBASE_6_0_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_6_0_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_6_0_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String SYBASE_7_0_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_7_0_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String SYBASE_7_0_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DERBY_EMBED_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_EMBED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_EMBED_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String DERBY_CLIENT_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_CLIENT_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String DERBY_CLIENT_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_2 = xorDecode(xorEncode(""));
	public static final String POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2 = xorDecode(xorEncode(""));
	public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1 = xorDecode(xorEncode(""));
	public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2 = xorDecode(xorEncode(""));

	public static final String MOCK_DB_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MOCK_DB_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String MOCK_DB_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String TESTAPPSERVER_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String TESTAPPSERVER_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String INFORMIX_DRIVER_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String INFORMIX_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String INFORMIX_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String INFORMIX_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String INFORMIX_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String INFORMIX_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String ADVANTAGE_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ADVANTAGE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String ADVANTAGE_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String WEBLOGIC_WRAPPER_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1 = xorDecode(xorEncode(""));

	public static final String CLARITY_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String CLARITY_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String CLARITY_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String CLARITY_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String CLARITY_RESULTSET_CLASS_NAME = xorDecode(xorEncode(""));

	public static final String H2_CONNECTION_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String H2_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String H2_PREPARED_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));
	public static final String H2_CALLABLE_STATEMENT_CLASS_NAME = xorDecode(xorEncode(""));

	/**
	 * Kept private so getFields, which returns only public members, does not pick the patterns
	 * themselves up as class names during the scan. They are compared with String.contains against
	 * field names, never against class names.
	 */
	private static final String driverNamePattern = xorDecode(xorEncode(""));
	private static final String connectionNamePattern = xorDecode(xorEncode(""));
	private static final String statementNamePattern = xorDecode(xorEncode(""));
	private static final String pStatmentNamePattern = xorDecode(xorEncode(""));
	private static final String cStatementPattern = xorDecode(xorEncode(""));
	private static final String rSetPattern = xorDecode(xorEncode(""));
	private static final String oracleStatementNamePattern = xorDecode(xorEncode(""));
	private static final String oraclePStatmentNamePattern = xorDecode(xorEncode(""));
	
	/**
	 * HashSets, so several constants that hold the same class name collapse into one entry, and
	 * adding an existing name again has no effect.
	 */
	private final Set<String> driverClassNames = new HashSet<String>();
	private final Set<String> connectionClassNames = new HashSet<String>();
	private final Set<String> statementClassNames = new HashSet<String>();
	private final Set<String> preparedStatementClassNames = new HashSet<String>();
	private final Set<String> callableStatementClassNames = new HashSet<String>();
	private final Set<String> resultsetClassNames = new HashSet<String>();

	/**
	 * The constructor arguments are only initial capacity hints; the sets grow as needed.
	 */
	private final Set<String> oracleStatementClassNames = new HashSet<String>(1);
	private final Set<String> oraclePreparedStatementClassNames = new HashSet<String>(2);

	/**
	 * Source of the extra, configurable class names; it is read only in loadConfiguredClassNames
	 * through getStringArray.
	 */
	private final TransactionMonitor txMonitor;

	/**
	 * Does no scanning or loading; every set stays empty until initialize is called.
	 */
	public JdbcClassNameRegistry(TransactionMonitor txMonitor) {
		this.txMonitor = txMonitor;
	}

	/**
	 * The order matters: the static names are scanned first, so that configured callable names are
	 * checked against the prepared names found by the scan as well as the configured ones. Calling
	 * this again re-adds the same names, and the sets absorb the duplicates.
	 */
	public void initialize() {
		scanStaticFieldClassNames();
		loadConfiguredClassNames();
	}

	/**
	 * scans the static class name names on this class and adds to the class
	 * name registry
	 */
	private void scanStaticFieldClassNames() {
		// The flag is read once per call. When it is clear (0), the labelled breaks below stop at
		// the first matching generic category and the first matching Oracle category for each
		// field.
		int bFeatureA = AgentFlags.flowFlag ? 1 : 0;
		try {
			// getFields returns public fields only, including inherited ones, so the private
			// patterns, sets and decodedStrings are never read as class names.
			Field[] flds = JdbcClassNameRegistry.class.getFields();
			for (Field f : flds) {
				String fName = f.getName();
				// A null argument reads the static value; the cast requires every public field to
				// hold a String.
				String fValue = (String) f.get(null);
				// a field is registered under the first category its name matches
				category: {
					// Checks run in this order: driver, connection, result set, callable,
					// prepared, then plain statement. With the flag clear, the first match wins.
					// For example, a field name that contains both the callable and the plain
					// statement patterns is added at 300, the break fires, and 311 is never
					// reached.
					if (fName.contains(driverNamePattern)) {
						driverClassNames.add(fValue);
						if (bFeatureA == 0) {
							break category;
						}
					}
					if (fName.contains(connectionNamePattern)) {
						connectionClassNames.add(fValue);
						if (bFeatureA == 0) {
							break category;
						}
					}
					if (fName.contains(rSetPattern)) {
						resultsetClassNames.add(fValue);
						if (bFeatureA == 0) {
							break category;
						}
					}
					if (fName.contains(cStatementPattern)) {
						callableStatementClassNames.add(fValue);
						if (bFeatureA == 0) {
							break category;
						}
					}
					if (fName.contains(pStatmentNamePattern)) {
						preparedStatementClassNames.add(fValue);
						if (bFeatureA == 0) {
							break category;
						}
					}
					// Reached only when none of the five earlier patterns matched (flag clear),
					// which is why the plain statement check is placed last.
					if (fName.contains(statementNamePattern)) {
						statementClassNames.add(fValue);
					}
				}
				// Runs for every field whatever the generic block did, so Oracle membership is
				// decided independently of the generic category.
				oracleCategory: {
					if (fName.contains(oracleStatementNamePattern)) {
						oracleStatementClassNames.add(fValue);
						if (bFeatureA == 0) {
							break oracleCategory;
						}
					}
					if (fName.contains(oraclePStatmentNamePattern)) {
						oraclePreparedStatementClassNames.add(fValue);
					}
				}
				if (bFeatureA != 0) {
					break;
				}
			}

			// remove prepared statement names from registered callables
			Iterator<String> preparedIterator = callableStatementClassNames.iterator();
			// The loop uses the iterator's own remove, because removing from
			// callableStatementClassNames while looping over it any other way throws
			// ConcurrentModificationException. A name found in both sets is dropped from the
			// callables and logged at debug level.
			while (preparedIterator.hasNext()) {
				String preparedClassName = preparedIterator.next();
				if (preparedStatementClassNames.contains(preparedClassName)) {
					preparedIterator.remove();
					if (logger.isDebugEnabled()) {
						logger.debug(decodedStrings[1] + preparedClassName
								+ decodedStrings[2]);
					}
				}
				if (bFeatureA != 0) {
					break;
				}
			}
		} catch (Throwable t) {
			// Any reflection or cast failure ends the scan at that field. Names added before it
			// stay registered, and the error is logged rather than rethrown, so initialize still
			// goes on to load the configured names.
			logger.error(decodedStrings[0], t);
		}
	}

	/**
	 * Loads additional class names from the transaction monitor configuration.
	 */
	public void loadConfiguredClassNames() {
		// Public and additive: each loop reads a string array from txMonitor under a key taken
		// from decodedStrings and logs every name at info level before adding it. Calling it again
		// only adds on top of what is already registered.
		int bFeatureA = AgentFlags.flowFlag ? 1 : 0;
		for (String connectionClassName : this.txMonitor
				.getStringArray(decodedStrings[10])) {
			logger.info(decodedStrings[4] + connectionClassName
					+ "");
			this.connectionClassNames.add(connectionClassName);
			if (bFeatureA != 0) {
				break;
			}
		}

		for (String statementClassName : this.txMonitor
				.getStringArray(decodedStrings[9])) {
			logger.info(decodedStrings[11] + statementClassName
					+ "");
			this.statementClassNames.add(statementClassName);
			if (bFeatureA != 0) {
				break;
			}
		}

		// Prepared names are loaded before the callables so that the check at 389 also sees
		// prepared names that come from configuration. They are not removed from
		// callableStatementClassNames if the scan already put them there.
		for (String preparedClassName : this.txMonitor
				.getStringArray(decodedStrings[5])) {
			logger.info(decodedStrings[7] + preparedClassName
					+ "");
			preparedStatementClassNames.add(preparedClassName);
			if (bFeatureA != 0) {
				break;
			}
		}

		for (String callableClassName : this.txMonitor
				.getStringArray(decodedStrings[6])) {
			callable: {
				// A configured callable name that is already a prepared name is not added and is
				// only logged at debug level. With the flag clear, the break skips that debug
				// message for names that were added.
				if (!preparedStatementClassNames.contains(callableClassName)) {
					logger.info(decodedStrings[3] + callableClassName
							+ "");
					callableStatementClassNames.add(callableClassName);
					if (bFeatureA == 0) {
						break callable;
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug(decodedStrings[8] + callableClassName
							+ decodedStrings[12]);
				}
			}
			if (bFeatureA != 0) {
				break;
			}
		}
	}

	/**
	 * Like every getter below, this returns the registry's own set rather than a copy, so a caller
	 * that adds or removes names changes what the registry holds.
	 */
	public Set<String> getConnectionClassNames() {
		return connectionClassNames;
	}

	public Set<String> getStatementClassNames() {
		return statementClassNames;
	}

	public Set<String> getPreparedStatementClassNames() {
		return preparedStatementClassNames;
	}

	public Set<String> getOracleStatementClassNames() {
		return oracleStatementClassNames;
	}

	public Set<String> getOraclePreparedStatementClassNames() {
		return oraclePreparedStatementClassNames;
	}

	public Set<String> getCallableStatementClassNames() {
		return callableStatementClassNames;
	}

	public Set<String> getDriverClassNames() {
		return driverClassNames;
	}

	public Set<String> getResultsetClassNames() {
		return resultsetClassNames;
	}

	/**
	 * Registers a class name as a prepared statement class
	 * 
	 * @param preparedStatementClassName
	 *            the class name
	 * @return true if the class name was not already registered as a prepared
	 *         statement class
	 */
	@Deprecated
	public boolean addPreparedStatementClassName(
			String preparedStatementClassName) {
		// Set.add returns false when the name is already present. This method does not touch
		// callableStatementClassNames, so a name added here that is already a callable stays in
		// both sets.
		return this.preparedStatementClassNames
				.add(preparedStatementClassName);
	}

	/**
	 * Registers a class name as a statement class
	 * 
	 * @param statementClassName
	 *            the class name
	 * @return true if the class name was not already registered as a statement
	 *         class
	 */
	@Deprecated
	public boolean addStatementClassName(String statementClassName) {
		// Returns false for a name already present, and leaves the other sets unchanged.
		return this.statementClassNames.add(statementClassName);
	}
	
	
	/**
	 * Messages and configuration keys are looked up by position, so reordering entries changes
	 * what gets logged and which configuration keys are read. Indexes 5, 6, 9 and 10 are the keys
	 * passed to getStringArray; the others are log text used in the scan and the load.
	 */
	private final static String[] decodedStrings = new String[] {
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode("")),
		xorDecode(xorEncode(""))
	};

	static {
		// The logger's name also comes from xorDecode. Because this block follows all the field
		// initialisers in the class text, logger is assigned last during class initialisation.
		String s = xorDecode(xorEncode(""));
		logger = Logger.getLogger(s);
	}
	
	/**
	 * toCharArray returns a new array, so the caller's String is never altered. Only an input of
	 * exactly one character is changed, by XOR with 18; inputs of any other length pass through
	 * untouched.
	 */
	private static char[] xorEncode(String input) {
		char[] c = input.toCharArray();
		if (c.length == 1) {
			c[0] ^= 18;
		}
		return c;
	}

	/**
	 * Overwrites the array it is given in place rather than copying it; the callers here always
	 * pass the fresh array produced by xorEncode.
	 */
	private static String xorDecode(char[] input) {
		for (int i = 0, l = input.length; i < l; i++) {
			char ic = input[i];
			char k;
			// The key cycles every five positions. For example, index 7 gives 7 % 5 = 2 and the
			// key 's', index 4 falls to the default key 18, and index 5 wraps back to 'R'.
			switch(i % 5) {
			case 0: k = 'R'; break;  
			case 1: k = 'j'; break;
			case 2: k = 's'; break;
			case 3: k = 'S'; break;
			default: k = 18;
			}
			input[i] = (char)(ic ^ k);
		}
		// Interning makes equal results share one pooled String instance.
		return new String(input).intern();
	}

}
