/*
 * Reads strings from an object by chaining reflective calls; every member is static, so callers
 * need no instance. readString runs a fixed path of method names directly on the object. The two
 * chained readers first resolve an intermediate object, return null if there is none, and
 * otherwise invoke one named method with a fixed argument. Each reflection failure is logged only
 * at debug level and turned into null, so callers must treat null as "not available".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class ReflectionHelper {
    private static final Logger logger;
    private static final Object[] stringArgs;
    private static final Object[] objectArgs;
    private static final String[] stringPath;
    /**
     * Indexed lookup of the call name, the resolution name and the debug messages; the indices
     * used in the methods must match the order set in the static block.
     */
    private static final String[] strings;

    public static String readString(final Object target) {
        try {
            // Calls each name in stringPath in turn, each on the result of the one before; a final
            // result that is not a String throws ClassCastException, which is not caught.
            final String result = (String) ReflectionUtil.invokeChain(target, ReflectionHelper.stringPath);
            return result;
        } catch (ReflectionException2 ex) {
            // Logged only when debug is enabled, so at default levels failures leave no trace.
            if (ReflectionHelper.logger.isDebugEnabled()) {
                ReflectionHelper.logger.debug(ReflectionHelper.strings[3], ex);
            }
            return null;
        }
    }

    public static String readChainedString(final Object target) {
        try {
            final Object resolvedTarget = resolveTarget(target);
            // A null intermediate object ends the read with null and makes no call.
            if (resolvedTarget == null) {
                return null;
            }
            // Invokes the method named by strings[0] on the resolved object, passing
            // ReflectionFlags.STRING_PARAMETER and stringArgs as its argument values.
            final String result = (String) ReflectionUtil.invokeChain(resolvedTarget, ReflectionHelper.strings[0], ReflectionFlags.STRING_PARAMETER, ReflectionHelper.stringArgs);
            return result;
        } catch (ReflectionException2 ex) {
            if (ReflectionHelper.logger.isDebugEnabled()) {
                ReflectionHelper.logger.debug(ReflectionHelper.strings[1], ex);
            }
            return null;
        }
    }

    public static Object readChainedObject(final Object target) {
        try {
            final Object resolvedTarget = resolveTarget(target);
            if (resolvedTarget == null) {
                return null;
            }
            // Makes the same call as readChainedString but with objectArgs and no cast, so a
            // result of any type is returned.
            final Object result = ReflectionUtil.invokeChain(resolvedTarget, ReflectionHelper.strings[0], ReflectionFlags.STRING_PARAMETER, ReflectionHelper.objectArgs);
            return result;
        } catch (ReflectionException2 ex) {
            if (ReflectionHelper.logger.isDebugEnabled()) {
                ReflectionHelper.logger.debug(ReflectionHelper.strings[4], ex);
            }
            return null;
        }
    }

    private static Object resolveTarget(final Object target) throws ReflectionException2 {
        // Declares rather than catches ReflectionException2, so each caller's own handler logs and
        // returns null.
        return ReflectionUtil.getValue(target, ReflectionHelper.strings[2], true);
    }

    private static char[] toChars(final String str) {
        final char[] buf = str.toCharArray();
        if (buf.length == 1) {
            final char[] array = buf;
            final int n = 0;
            // Toggles only a single-character input, before decode applies its own index-0 key.
            array[n] ^= '\u0010';
        }
        return buf;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final char[] buf) {
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // Keys repeat every five characters, so indices 4 and 9 both use 16.
            switch (i % 5) {
                case 0: {
                    key = 69;
                    break;
                }
                case 1: {
                    key = 58;
                    break;
                }
                case 2: {
                    key = 102;
                    break;
                }
                case 3: {
                    key = 5;
                    break;
                }
                default: {
                    key = 16;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }

    static {
        // Fills strings first; the order of its elements fixes the indices the methods rely on.
        strings = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
        // The logger name is a decoded prefix followed by the simple class name, ReflectionHelper.
        logger = Logger.getLogger(decode(toChars("")) + ReflectionHelper.class.getSimpleName());
        stringArgs = new Object[]{decode(toChars(""))};
        objectArgs = new Object[]{decode(toChars(""))};
        // Holds three names, which readString calls in this order.
        stringPath = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    }
}
