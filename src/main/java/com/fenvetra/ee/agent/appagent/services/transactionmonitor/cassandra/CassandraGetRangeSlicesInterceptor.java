/*
 * Gives the range-slices Cassandra exit point its registry id, name and description, and fills the
 * property list for each intercepted call through helpers inherited from CassandraExitPoint. Every
 * string passes through toChars and then decode once, while the class loads. The id comes from an
 * enum ordinal. The per-call work is collectProperties, which reads the first four parameters in
 * order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetRangeSlicesInterceptor extends CassandraExitPoint {

    private static final String name;

    /**
     * Java runs this initializer in textual order, before the static block below. That order is
     * harmless because decode and toChars use only their argument and touch no static field.
     */
    private static final String description = decode(toChars(""));

    private static final Logger logger;

    // Interceptor id from the registry
    private static final int interceptorId;

    static {
        name = decode(toChars(""));
        logger = Logger.getLogger(decode(toChars("")));
        // This is an ordinal of the enum constant, so it changes if the Id enum is reordered.
        interceptorId = FastInterceptorClassRegistry.Id.CassandraGetRangeSlicesExitPointInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected void collectProperties(Object invoked, Object[] parameters,
                                     List<NameValuePair> nvps) {
        // Indexes 0 to 3 must exist in parameters. The call order fixes the order in which the
        // helpers receive nvps.
        Object columnParent = parameters[0];
        addStringField(columnParent, nvps);
        final Object range = parameters[1];
        addBatchMutations(range, nvps);
        final Object consistencyLevel = parameters[2];
        addKeyspaceInfo(consistencyLevel, nvps);
        addCallResult(parameters[3], nvps);
    }

    /**
     * Only a one-char input gets the extra XOR with 0x75.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    /**
     * Each char is XORed with the key for its index modulo 5, so index 8 gives 8 % 5 = 3 and uses
     * the case-3 key. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
