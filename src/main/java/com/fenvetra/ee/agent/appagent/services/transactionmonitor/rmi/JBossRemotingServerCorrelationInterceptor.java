/*
 * Moves a correlation string from an incoming Remoting server call into CorrelationContextHolder.
 * onMethodBeginTracked reads a Map field from params[0] reflectively and removes the correlation
 * entry from it, so the entry is gone once it has been consumed. After that lookup, whether it
 * succeeded, failed or exited early, a shared step may raise AgentFlags.flowMode. Constants are
 * prepared once in the static block, and the end callback only throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemotingServerCorrelationInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    static Logger logger;
    private static final String name;
    private static final String description;
    private static final String[] strings;

    static {
        // Holds six entries. Index 2 is the field name, 1 is the map key, 0, 3 and 4 are log
        // texts, and 5 is the end-callback message.
        String[] decoded = new String[6];
        description = decrypt(prepare(""));
        name = decrypt(prepare(""));
        decoded[0] = decrypt(prepare(""));
        decoded[1] = decrypt(prepare(""));
        decoded[2] = decrypt(prepare(""));
        decoded[3] = decrypt(prepare(""));
        decoded[4] = decrypt(prepare(""));
        decoded[5] = decrypt(prepare(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.JBossRemotingServerCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decrypt(prepare("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object cls, String className, String methodName, Object[] params, int stackLevel) {
        int trackerFlag = AgentFlags.flowMode;
        // This read is outside the try, so an empty params array throws to the caller instead of
        // being logged.
        Object object = params[0];
        // The labeled block lets the early exit skip the trace message while still reaching the
        // flowMode update below.
        correlation: {
            try {
                Map payload = (Map)ReflectionUtil.getFieldValue(object, strings[2]);
                if (payload != null) {
                    // The entry is removed, so a second call on the same map finds nothing and
                    // leaves the holder as it was.
                    String correlationId = (String)payload.remove(strings[1]);
                    if (correlationId != null) {
                        CorrelationContextHolder.getInstance().setCorrelationString(correlationId);
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[3] + correlationId);
                        }
                    }
                    // When flowMode was 0 on entry and a map exists, this jumps past the trace
                    // message but not past the update after the block.
                    if (trackerFlag == 0) break correlation;
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[0]);
                }
            }
            catch (Exception e) {
                // Caught exceptions are logged with the call rendering and do not stop the
                // flowMode update below.
                logger.warn(strings[4] + MethodExecutionEnvironment.toString(cls, className, methodName, params), e);
            }
        }
        // The update uses the value read on entry. For example, flowMode 2 on entry with a
        // non-zero flowCounter stores 3, even if another thread changed flowMode in the meantime.
        if (AgentFlags.flowCounter != 0) {
            trackerFlag++;
            AgentFlags.flowMode = trackerFlag;
        }
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrownException, Object returnState, int stackLevel) {
        // Always throws, so this interceptor supports only the begin callback.
        throw new IllegalStateException(strings[5]);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // Single-character constants carry an extra XOR step before the main decryption.
    private static char[] prepare(String encoded) {
        // One-character input is XORed with 0x3a (58) here and then with 29 at index 0, a net XOR
        // of 39.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3a;
        }
        return chars;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decrypt(char[] chars) {
        // The keys cycle 29, 26, 51, 74, 58 by index mod 5. For example, index 5 wraps back to 29.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
