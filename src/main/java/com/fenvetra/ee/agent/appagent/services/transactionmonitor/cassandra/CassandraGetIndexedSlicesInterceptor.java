/*
 * Supplies the identity (registry id, name and description) and the per-call property collection
 * for one Cassandra exit-point interceptor built on CassandraExitPoint. Each static string is
 * built once at class load by passing its literal through toChars and then decode.
 * collectProperties hands the first four call parameters, in order, to inherited helpers that all
 * receive the same nvps list. It may also update a counter shared through AgentCounters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetIndexedSlicesInterceptor extends CassandraExitPoint {

    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    // Interceptor id from the registry
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraGetIndexedSlicesExitPointInterceptor.ordinal();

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
        // The step count is read before the helpers run, so the value written back below is this
        // earlier value plus one, even if a helper changed stepCount in between. parameters needs
        // at least four elements, or indexing throws ArrayIndexOutOfBoundsException.
        int steps = AgentCounters.stepCount;
        Object columnParent = parameters[0];
        addStringField(columnParent, nvps);
        final Object indexClause = parameters[1];
        addKeyspaceInfo(indexClause, nvps);
        final Object predicate = parameters[2];
        addBatchMutations(predicate, nvps);
        addCallResult(parameters[3], nvps);
        if (AgentCounters.checkCount != 0) {
            steps++;
            AgentCounters.stepCount = steps;
        }
    }

    /**
     * Applies an extra XOR with 0x2a only when the input is exactly one char long; longer inputs
     * go to decode unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, so indexes 0, 5 and 10
     * share a key and index 7 uses the case-2 key. XOR is its own inverse, and intern makes equal
     * results the same String instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
