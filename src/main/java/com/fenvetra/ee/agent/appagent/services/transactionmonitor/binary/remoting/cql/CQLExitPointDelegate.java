/*
 * Describes the CQL generic exit point to the generic exit-call framework with three fixed
 * answers: a type string, the exit-call class ACassandraCurrentExitCall, and a name. It holds no
 * per-call state, and each answer is a constant restored during class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

public class CQLExitPointDelegate extends AGenericExitPointDelegate {

    /**
     * Index 0 serves as the generic exit point type and index 1 as the name.
     */
    private static final String[] STRINGS = new String[]{
            decode(""),
            decode("")
    };

    @Override
    public String getGenericExitPointType() {
        return STRINGS[0];
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        // Reports the abstract Cassandra base class, which is the type
        // ACassandraCurrentExitCallBackendResolver casts to.
        return ACassandraCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return STRINGS[1];
    }

    // Restores an encoded string constant by XOR with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
