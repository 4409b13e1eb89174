/*
 * Reads a correlation string carried by an incoming JRMP server call and stores it in
 * CorrelationContextHolder, so later work on the thread can be tied to the calling transaction.
 * onMethodBeginTracked follows a reflective chain: from params[0] to a Map field, to a correlation
 * object stored under a key, to a String field on that object. The field names, the key and the
 * log texts come from strings, which the static block fills by passing each constant through
 * prepare and then decrypt. Only the begin callback does any work. Failures inside the lookup are
 * logged as warnings rather than rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossJrmpServerCorrelationInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static Logger logger;
    private static final String name;
    private static final String description;
    private static final String[] strings;

    static {
        // Holds eight entries. Indices 1 and 4 are field names, 2 is the map key, 3, 5, 6 and 7
        // are log texts, and 0 is the end-callback message.
        String[] decoded = new String[8];
        name = decrypt(prepare(""));
        description = decrypt(prepare(""));
        decoded[0] = decrypt(prepare(""));
        decoded[1] = decrypt(prepare(""));
        decoded[2] = decrypt(prepare(""));
        decoded[3] = decrypt(prepare(""));
        decoded[4] = decrypt(prepare(""));
        decoded[5] = decrypt(prepare(""));
        decoded[6] = decrypt(prepare(""));
        decoded[7] = decrypt(prepare(""));
        strings = decoded;
        // The ordinal of this class's entry in FastInterceptorClassRegistry.Id, which
        // getInterceptorId reports.
        interceptorId = FastInterceptorClassRegistry.Id.JBossJRMPServerCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decrypt(prepare("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object cls, String className, String methodName, Object[] params, int stackLevel) {
        // flowMode is read once on entry. When it is 0, the method returns as soon as a map or a
        // correlation object is found, which skips the debug messages that follow.
        int loadClass = AgentFlags.flowMode;
        boolean debugEnabled = logger.isDebugEnabled();
        // This read is outside the try, so an empty params array throws to the caller instead of
        // being logged.
        Object object = params[0];
        try {
            // A null at any step just ends that branch. A value of the wrong type fails its cast
            // with ClassCastException, which the catch below turns into a warning.
            Map payload = (Map)ReflectionUtil.getFieldValue(object, strings[4]);
            if (payload != null) {
                Object correlationObject = payload.get(strings[2]);
                if (correlationObject != null) {
                    String input = (String)ReflectionUtil.getFieldValue(correlationObject, strings[1]);
                    if (input != null) {
                        // The string is stored only when it is non-null. A correlation object
                        // without the string leaves the holder unchanged.
                        CorrelationContextHolder.getInstance().setCorrelationString(input);
                        if (debugEnabled) {
                            logger.debug(strings[5] + input);
                        }
                    }
                    if (loadClass == 0) return null;
                }
                if (debugEnabled) {
                    logger.debug(strings[6]);
                }
                if (loadClass == 0) return null;
            }
            if (debugEnabled) {
                logger.debug(strings[7]);
            }
        }
        catch (Exception e) {
            // The warning includes the intercepted call, built from the receiver, the names and
            // the arguments, together with the exception.
            logger.warn(strings[3] + MethodExecutionEnvironment.toString(cls, className, methodName, params), e);
        }
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrownException, Object returnState, int stackLevel) {
        // Always throws, so this interceptor supports only the begin callback.
        throw new IllegalStateException(strings[0]);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // Single-character constants carry an extra XOR step before the main decryption.
    private static char[] prepare(String encoded) {
        // For one-character input the two XOR steps combine. 0x4b (75) here and then key 34 at
        // index 0 in decrypt give a net XOR of 105.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4b;
        }
        return chars;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decrypt(char[] chars) {
        // The key depends on the index mod 5. Index 0 uses 34, index 6 uses 97 (6 % 5 = 1), and
        // index 9 uses 75. XOR applied twice with the same key restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal constants share one String instance.
        return new String(chars).intern();
    }
}
