/*
 * Records the keyspace a client switches to: on entry to an intercepted call whose only argument
 * is a String, it stores that String in ObjectNameRegistry under the target object.
 * CassandraCurrentExitCall reads it from there. The end callback does nothing, and the interceptor
 * asks for parameters to be passed in so the argument is visible on entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CassandraSetKeyspaceInterceptor extends AbstractInterceptor {
    private static final String interceptorName;
    private static final Logger logger;
    private static final int interceptorId;
    private static final String[] strings;

    /**
     * Acts only when the target is non-null and there is exactly one argument, a String; any other
     * call is ignored. It returns null because the end callback uses no state.
     */
    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] params, int startTime) {
        if(target != null && params != null && params.length == 1 && params[0] instanceof String) {
            String keyspace = (String)params[0];
            ObjectNameRegistry.putNameOf(target, keyspace);
            if(logger.isDebugEnabled()) {
                // identityHashCode names the client instance in the message without calling the
                // client's own toString.
                logger.info(strings[2] + System.identityHashCode(target) + strings[1] + keyspace + "");
            }
        }

        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state, int startTime) {
    }

    /**
     * The begin callback needs the argument; with null params it returns without recording
     * anything.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return strings[0];
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    static {
        String[] decoded = new String[3];
        // Decodes the name, description and message constants once, before the logger is created.
        interceptorName = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        strings = decoded;
        logger = Logger.getLogger(decode(toChars("")));
        // The id is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so
        // it depends on where that entry is declared.
        interceptorId = FastInterceptorClassRegistry.Id.CassandraSetKeyspaceInterceptor.ordinal();
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1) {
            // An input of exactly one character gets an extra XOR with 0x51 before decode runs.
            chars[0] ^= 0x51;
        }
        return chars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, and the
        // result is interned.
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
