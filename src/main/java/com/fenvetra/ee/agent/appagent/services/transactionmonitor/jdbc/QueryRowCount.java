/*
 * Gets a row count by reflectively calling the method named in queryNames[1] on the connection and
 * passing the result to the inherited getRowCount. queryNames[0] serves as the strategy's type
 * name. Both names are decoded once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.sql.Connection;

public final class QueryRowCount extends RowCountStrategy {
    /**
     * Index 0 is the type name and index 1 is the method name invoked on the connection.
     */
    private static final String[] queryNames = new String[]{
        QueryRowCount.decodeString("".toCharArray()),
        QueryRowCount.decodeString("".toCharArray())
    };

    @Override
    protected long fetchRowCount(Connection connection) throws ReflectionException2 {
        // A reflection failure surfaces as the declared ReflectionException2. This method does not
        // catch it, so callers must handle it.
        return this.getRowCount(ReflectionUtil.invoke(connection, queryNames[1]));
    }

    @Override
    protected String getTypeName() {
        return queryNames[0];
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decodeString(char[] charArray) {
        int n = charArray.length;
        int n2 = 0;
        while (n > n2) {
            char c = charArray[n2];
            int key;
            switch (n2 % 5) {
                case 0: {
                    key = 11;
                    break;
                }
                case 1: {
                    key = 61;
                    break;
                }
                case 2: {
                    key = 112;
                    break;
                }
                case 3: {
                    key = 72;
                    break;
                }
                default: {
                    key = 3;
                }
            }
            charArray[n2] = (char)((int)c ^ key);
            ++n2;
        }
        // Index 4 of any string uses the default key 3, because 4 % 5 = 4 matches no explicit
        // case.
        return new String(charArray).intern();
    }
}
