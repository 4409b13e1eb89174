/*
 * Resolves the target URI of an intercepted web-service call and supplies this exit call's
 * fallback name. resolveUri is static and works only from the MethodExecutionEnvironment. It
 * prefers parsing a String first parameter. Otherwise it reads a member from the second parameter
 * and accepts it only if it is a java.net.URI. Any failure yields null rather than an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.net.URISyntaxException;

public class UriResolver extends WebServiceExitCall {
    private static final Logger logger;
    private static final String[] strings;

    static {
        String[] decoded = new String[]{decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars(""))};
        strings = decoded;
        logger = Logger.getLogger(decodeString(toChars("")));
    }

    public UriResolver(MethodExecutionEnvironment env, CallContext context) {
        super(env, context);
    }

    public static URI resolveUri(MethodExecutionEnvironment env) {
        // Needs more than two parameters; with two or fewer, or a null env, the result is null.
        if (env != null && env.getParamValues().length > 2) {
            // A null first parameter fails instanceof, so resolution moves on to the wrapper in
            // the second parameter.
            if (env.getParamValues()[0] instanceof String) {
                try {
                    return new URI((String) env.getParamValues()[0]);
                } catch (URISyntaxException e) {
                    // The parse failure is logged at error level, but only when debug logging is
                    // enabled.
                    if (logger.isDebugEnabled()) {
                        logger.error(env.getParamValues()[0] + strings[2]);
                    }

                    // With breakFlag false a bad string returns null; with it set, resolution
                    // falls through to the wrapper.
                    if (!AgentFlags.breakFlag) {
                        return null;
                    }
                }
            }

            Object uriWrapper = env.getParamValues()[1];
            if (uriWrapper != null) {
                try {
                    Object urio = ReflectionUtil.getMember(uriWrapper, strings[1]);
                    // Any non-URI value, including null, is logged at debug level and gives null.
                    if (!(urio instanceof URI)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[4] + urio + strings[0]);
                        }

                        return null;
                    }

                    return (URI) urio;
                } catch (ReflectionException2 e) {
                    // Silent reflection failures give null without logging; others log the
                    // wrapper's class name first.
                    if (!e.isSilent()) {
                        logger.error(strings[3] + uriWrapper.getClass().getName());
                    }
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    protected String getFallbackName() {
        // A fixed decoded name used by WebServiceExitCall when it needs a fallback.
        return strings[5];
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, with no configuration check.
        return true;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        int length = chars.length;

        // Overwrites the caller's array in place, with a key picked by index modulo 5.
        for (int i = 0; length > i; ++i) {
            char[] target = chars;
            int index = i;
            char current = chars[i];
            byte key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 99;
            }

            target[index] = (char) (current ^ key);
        }

        // Interning makes repeated decodes of the same text share one instance.
        return (new String(chars)).intern();
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR; longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 99);
        }

        return chars;
    }
}
