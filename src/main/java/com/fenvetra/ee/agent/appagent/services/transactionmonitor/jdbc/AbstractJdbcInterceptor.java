/*
 * Provides shared behaviour for JDBC interceptors: the intercepted object is treated as a
 * java.sql.Statement, its connection is fetched, and JdbcInterceptors.getConnectionTag turns that
 * connection into a tag that subclasses attach to exit-call properties. buildProperties returns a
 * shared empty array by default, so a subclass overrides it only when it has properties to report.
 * A failure to reach the connection is logged and becomes a null tag instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base for JDBC statement interceptors; resolves the connection of an intercepted statement.
 */
public abstract class AbstractJdbcInterceptor extends BaseJdbcInterceptor {
    /**
     * One zero-length array is returned by every default buildProperties call, so that path
     * allocates nothing.
     */
    private static final NameValuePair[] emptyPairs = new NameValuePair[0];
    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    private static final String logMessage = decodeString(toXorChars(""));
    /**
     * Read once per instance at construction, so later log-level changes are not seen through this
     * field.
     */
    private boolean traceEnabled = log.isTraceEnabled();

    @Override
    protected Connection getStatementConnection(Object statement, Object[] params, Object returnValue) throws SQLException {
        // The cast is unconditional: an object that is not a Statement raises ClassCastException,
        // which neither this method nor getConnectionUrl catches.
        return ((Statement) statement).getConnection();
    }

    protected NameValuePair[] buildProperties(Object jdbcObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue) {
        return emptyPairs;
    }

    /**
     * Returns null when the connection lookup throws SQLException, after logging it.
     * PreparedStatementInterceptor treats null as "no URL property".
     */
    protected String getConnectionUrl(Object jdbcObject, Object[] params, Object returnValue) {
        try {
            return JdbcInterceptors.getConnectionTag(this.getStatementConnection(jdbcObject, params, returnValue));
        } catch (SQLException e) {
            log.error(logMessage, e);
            return null;
        }
    }

    /**
     * Only a one-character input is changed, by XOR with a fixed char. Longer and empty inputs
     * pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'Z');
        }

        return chars;
    }

    /**
     * Changes the given array in place, XORing each char with a key chosen by its index modulo 5,
     * and returns the interned String.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            char c = chars[i];
            int m;
            switch(i % 5) {
                case 0:
                    m = 30;
                    break;
                case 1:
                    m = 106;
                    break;
                case 2:
                    m = 89;
                    break;
                case 3:
                    m = 120;
                    break;
                default:
                    m = 90;
            }
            chars[i] = (char) (c ^ m);
        }

        return (new String(chars)).intern();
    }
}
