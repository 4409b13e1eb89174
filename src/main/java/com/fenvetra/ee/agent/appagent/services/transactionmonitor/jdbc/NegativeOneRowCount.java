/*
 * Supplies a row-count strategy that never queries the database: fetchRowCount always reports -1,
 * whatever connection it is given, and getTypeName returns a fixed label decoded once at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;

public final class NegativeOneRowCount extends RowCountStrategy {
    /**
     * Built once in static initialisation from a fresh char array and then returned unchanged by
     * every getTypeName call.
     */
    private static final String label = decodeString("".toCharArray());

    @Override
    protected long fetchRowCount(Connection connection) throws ReflectionException2 {
        // The connection is never read, and no ReflectionException2 can come from this body even
        // though the signature declares one.
        return -1L;
    }

    @Override
    protected String getTypeName() {
        return label;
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
                    key = 104;
                    break;
                }
                case 1: {
                    key = 124;
                    break;
                }
                case 2: {
                    key = 122;
                    break;
                }
                case 3: {
                    key = 3;
                    break;
                }
                default: {
                    key = 67;
                }
            }
            charArray[n2] = (char)((int)c ^ key);
            ++n2;
        }
        return new String(charArray).intern();
    }
}
