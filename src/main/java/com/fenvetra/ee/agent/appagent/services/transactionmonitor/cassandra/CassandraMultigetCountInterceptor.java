/*
 * Identifies the multiget-count Cassandra exit point to the agent and collects properties from
 * each intercepted call. Its strings are built once, at class load, through toChars and decode,
 * and its id is an enum ordinal. collectProperties passes parameters 1 to 3 to inherited
 * CassandraExitPoint helpers, all appending context to the same nvps list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraMultigetCountInterceptor extends CassandraExitPoint {

    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    // Interceptor id from the registry
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraMultigetCountExitPointInterceptor.ordinal();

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
        // Starts at index 1, so parameter 0 is not handed to any helper. Index 3 must exist, or
        // indexing throws.
        addStringField(parameters[1], nvps);
        addBatchMutations(parameters[2], nvps);
        addCallResult(parameters[3], nvps);
    }

    /**
     * The extra XOR with 0x35 applies only to one-char inputs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    /**
     * Each char is XORed with a key picked by index modulo 5; for example, index 6 reuses the
     * case-1 key. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
