/*
 * Takes a correlation string out of the Map argument of an intercepted Remoting 3 server call and
 * records it in CorrelationContextHolder. The map is taken from params[4], or from params[5] when
 * the call has at least six arguments and index 4 is not a Map. The entry is removed rather than
 * read, so code running after this interceptor no longer sees it in the map. The static block
 * fills strings through prepare and decrypt before any callback runs. The end callback only
 * throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemoting3ServerCorrelationInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    static Logger logger;
    private static final String name;
    private static final String description;
    private static final String[] strings;

    static {
        // Holds five entries. Index 1 is the map key, 0, 2 and 3 are log texts, and 4 is the
        // end-callback message.
        String[] decoded = new String[5];
        name = decrypt(prepare(""));
        description = decrypt(prepare(""));
        decoded[0] = decrypt(prepare(""));
        decoded[1] = decrypt(prepare(""));
        decoded[2] = decrypt(prepare(""));
        decoded[3] = decrypt(prepare(""));
        decoded[4] = decrypt(prepare(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.JBossRemoting3ServerCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decrypt(prepare("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object cls, String className, String methodName, Object[] params, int stackLevel) {
        // flowMode is read once on entry. When it is 0 and a map was found, the method returns
        // before counting and before the trace message.
        int debugFlag = AgentFlags.flowMode;
        try {
            Map context = null;
            // The read of params[4] is inside the try, so a call with fewer than five arguments
            // ends up as a logged warning. For example, with five arguments and a String at index
            // 4, the length check fails and context stays null.
            if (params[4] instanceof Map) {
                context = (Map)params[4];
            } else if (params.length >= 6 && params[5] instanceof Map) {
                context = (Map)params[5];
            }
            if (context != null) {
                // remove both reads and deletes the entry. A value that is not a String fails the
                // cast and is reported as a warning.
                String correlationId = (String)context.remove(strings[1]);
                if (correlationId != null) {
                    CorrelationContextHolder.getInstance().setCorrelationString(correlationId);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[0] + correlationId);
                    }
                }
                if (debugFlag == 0) return null;
                // This counts only calls where a map was found and flowMode was not 0.
                ++AgentFlags.flowCounter;
            }
            if (logger.isTraceEnabled()) {
                logger.trace(strings[3]);
            }
        }
        catch (Exception e) {
            // The warning includes the intercepted call and the exception. Nothing is rethrown.
            logger.warn(strings[2] + MethodExecutionEnvironment.toString(cls, className, methodName, params), e);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrownException, Object returnState, int stackLevel) {
        // Always throws, so only onMethodBeginTracked is supported.
        throw new IllegalStateException(strings[4]);
    }

    // Single-character constants carry an extra XOR step before the main decryption.
    private static char[] prepare(String encoded) {
        // One-character input is XORed with 0x35 (53) here and then with 112 at index 0, a net XOR
        // of 69.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decrypt(char[] chars) {
        // The keys cycle 112, 98, 93, 54, 53 by index mod 5. For example, index 8 gives 8 % 5 = 3
        // and so key 54.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 54;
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
