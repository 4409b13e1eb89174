/*
 * Maps a requested exit-call key to the matching Cassandra attribute of an
 * ACassandraCurrentExitCall: keyspace, data center, rack, cluster name, port or host. Construction
 * only passes the generic exit point delegate to the superclass; the class adds no state of its
 * own. Unlike RemotingExitPoint, it never resolves an endpoint before reading, so values are
 * whatever the exit call already holds. Any key outside the six recognised ones ends in an
 * IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;

public class ACassandraCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

    /**
     * Indexes 7, 1, 5, 2, 4 and 0 are the keys for keyspace, data center, rack, cluster name, port
     * and host; 3 and 6 wrap an unknown key in the exception message.
     */
    private static final String[] STRINGS = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public ACassandraCurrentExitCallBackendResolver(AGenericExitPointDelegate exitPointDelegate) {
        super(exitPointDelegate);
    }



    @Override
    public String getRuntimeValue(ExitCallKey exitCallKey, ExitCall exitCall, Object target) {
        // The cast requires an ACassandraCurrentExitCall, the same class CQLExitPointDelegate
        // reports as its generic exit call.
        ACassandraCurrentExitCall aCassandraCurrentExitCall = (ACassandraCurrentExitCall)exitCall;
        // Keys are compared in a fixed order and the first equal one wins; nothing is cached
        // between calls.
        if (exitCallKey.getKey().equals(STRINGS[7])) {
            return aCassandraCurrentExitCall.getKeyspace();
        } else if (exitCallKey.getKey().equals(STRINGS[1])) {
            return aCassandraCurrentExitCall.getDataCenter();
        } else if (exitCallKey.getKey().equals(STRINGS[5])) {
            return aCassandraCurrentExitCall.getRack();
        } else if (exitCallKey.getKey().equals(STRINGS[2])) {
            return aCassandraCurrentExitCall.getClusterName();
        } else if (exitCallKey.getKey().equals(STRINGS[4])) {
            return aCassandraCurrentExitCall.getPort();
        } else if (exitCallKey.getKey().equals(STRINGS[0])) {
            return aCassandraCurrentExitCall.getHost();
        } else {
            throw new IllegalStateException(STRINGS[3] + exitCallKey.getKey() + STRINGS[6]);
        }
    }

    // Restores an encoded string constant by XOR with a repeating five-value key
    private static String decode(String s) {
        // Uses its own five-value key cycle, so these constants restore correctly only through
        // this method.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
