/*
 * Pulls a correlation id from an incoming IIOP server request and records it in
 * CorrelationContextHolder. onMethodBeginTracked reads a field from params[0], calls a method on
 * it with an int argument to get a context object, and reads a byte array from that context. The
 * bytes are turned into a String, and a non-empty result is stored. Any Throwable raised along
 * this chain is logged as a warning, so the intercepted call continues.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WASIIOPServerCorrelationInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static Logger logger;
    /**
     * Captured when each instance is built, after the static block has set logger. A later change
     * to the log level does not affect instances that already exist.
     */
    private boolean debugEnabled = WASIIOPServerCorrelationInterceptor.logger.isDebugEnabled();
    private static final String name;
    private static final String description;
    private static final Class[] intParamTypes;
    private static final String[] strings;

    static {
        // Holds seven entries. Indices 4, 5 and 6 name the method, the value and the field, 1, 2
        // and 3 are log texts, and 0 is the end-callback message.
        String[] decoded = new String[7];
        description = decrypt(prepare(""));
        name = decrypt(prepare(""));
        decoded[0] = decrypt(prepare(""));
        decoded[1] = decrypt(prepare(""));
        decoded[2] = decrypt(prepare(""));
        decoded[3] = decrypt(prepare(""));
        decoded[4] = decrypt(prepare(""));
        decoded[5] = decrypt(prepare(""));
        decoded[6] = decrypt(prepare(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.WASIIOPServerCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decrypt(prepare("")));
        // The parameter-type list used to find a method that takes one int.
        intParamTypes = new Class[]{int.class};
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object cls, String className, String methodName, Object[] params, int stackLevel) {
        // flowEnabled is read once. When it is false and a context was found, the method returns
        // before counting and before the last debug message.
        boolean loadClass = AgentFlags.flowEnabled;
        // This read is outside the try, so an empty params array throws to the caller. Anything
        // after it is caught.
        Object object = params[0];
        try {
            object = ReflectionUtil.getFieldValue(object, strings[6]);
            // The method found by name and by intParamTypes is invoked with the single argument
            // 777. A null result skips straight to the final debug message.
            Object context = ReflectionUtil.invokeMethod(object, strings[4], intParamTypes, new Object[]{777});
            if (context != null) {
                // new String(byte[]) decodes the bytes with the platform default charset. If the
                // value is null, the constructor throws, and that is logged below.
                String correlationId = new String((byte[])ReflectionUtil.readValue(context, strings[5]));
                // An empty id is ignored, so the holder keeps whatever it held before.
                if (StringUtils.isNotEmpty(correlationId)) {
                    if (this.debugEnabled) {
                        logger.debug(strings[2] + correlationId + "");
                    }
                    CorrelationContextHolder.getInstance().setCorrelationString(correlationId);
                }
                if (!loadClass) return null;
                ++AgentFlags.flowCounter;
            }
            if (this.debugEnabled) {
                logger.debug(strings[3]);
            }
        }
        catch (Throwable e) {
            logger.warn(strings[1] + MethodExecutionEnvironment.toString(cls, className, methodName, params), e);
        }
        return null;
    }

    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] params, Throwable thrownException, Object returnState, int stackLevel) {
        // Always throws, so only the begin callback is supported.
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
        // One-character input is XORed with 0x51 (81) here and then with 15 at index 0, a net XOR
        // of 94.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x51;
        }
        return chars;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decrypt(char[] chars) {
        // The keys cycle 15, 46, 18, 50, 81 by index mod 5. For example, index 4 uses 81, the same
        // value as the one-character pre-step.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
