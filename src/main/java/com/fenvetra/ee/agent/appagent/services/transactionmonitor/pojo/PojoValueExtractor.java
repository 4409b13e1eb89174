/*
 * Turns an extraction option code and an operation string into text taken from a method
 * invocation, for use in transaction names. extractFromEnvironment unpacks a
 * MethodExecutionEnvironment and delegates to extract, which switches on the code. Parameter and
 * receiver values go through extractValue. Type names, the thread id or name, and method and class
 * names are returned directly. Failures inside extract are logged and become null, while failures
 * inside extractValue return the caller's default instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;



import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoValueExtractor {
    private static final String[] strings = {
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
    };
    private static final Logger logger = Logger.getLogger(decodeString(toCharArray2("")));

    /**
     * Option codes are: 0 none; 1 a parameter by index, or index plus property; 2 the receiver or
     * one of its properties; 3 object type name; 4 short target class name; 5 thread id; 6 thread
     * name; 7 method name; 8 target class and method; 9 declaring class and method. Any other code
     * gives null.
     */
    public static String extract(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params,
                                 int option, String optionString, String defaultValue)
    {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + option + strings[2] + optionString + "");
        }

        try {
            switch (option) {
                case 0:
                    return null;
                case 1:
                {
                    if (com.fenvetra.ee.util.string.StringUtils.isEmpty(optionString)) {
                        return null;
                    }
                    else {
                        // A purely numeric operation string such as "2" selects params[2] itself;
                        // parseInt falls back to -1 for non-numbers, which sends control to the
                        // index-plus-property form.
                        int i = com.fenvetra.ee.util.string.StringUtils.parseInt(optionString, -1);
                        if (i != -1) {
                            return extractValue(invokedObject, invokedClassName, invokedMethodName,
                                    params, false, i, true, null, defaultValue);
                        } else {
                            // Splits at the first separator only (limit 2), so for "1", separator,
                            // "a", separator, "b" the index is "1" and the property part keeps the
                            // second separator.
                            String[] paramAndValueSpecifier =
                                    optionString.split(java.util.regex.Pattern.quote(strings[1]), 2);
                            // Without a separator the string is neither a plain index nor
                            // index-plus-property, so nothing is extracted.
                            if (paramAndValueSpecifier.length < 2) {
                                return null;
                            }

                            i = com.fenvetra.ee.util.string.StringUtils.parseInt(paramAndValueSpecifier[0], -1);
                            if (i != -1) {
                                return extractValue(invokedObject, invokedClassName, invokedMethodName,
                                        params, false, i, false, paramAndValueSpecifier[1], defaultValue);
                            }
                        }
                        return null;
                    }
                }
                case 2:
                    // An empty operation string returns the receiver's own toString; any other
                    // text is read as a property name on the receiver.
                    if (com.fenvetra.ee.util.string.StringUtils.isEmpty(optionString)) {
                        return extractValue(invokedObject, invokedClassName, invokedMethodName,
                                params, true, 0, true, null, defaultValue);
                    } else {
                        return extractValue(invokedObject, invokedClassName, invokedMethodName,
                                params, true, 0, false, optionString, defaultValue);
                    }
                case 3:
                    return com.fenvetra.ee.agent.util.reflect.ReflectionUtil.getObjectTypeName(invokedObject, invokedClassName);
                case 4:
                    return getTargetClassName(invokedObject, invokedClassName);
                case 5:
                    Thread curThread = Thread.currentThread();
                    return String.valueOf(ThreadUtils.getThreadId(curThread));
                case 6:
                    Thread curThread2 = Thread.currentThread();
                    return ThreadUtils.getThreadName(curThread2);
                case 7:
                    return invokedMethodName;
                case 8:
                    return getTargetClassName(invokedObject, invokedClassName) + "" + invokedMethodName;
                case 9:
                    return invokedClassName + "" + invokedMethodName;
            }
            return null; // unknown option
        } catch (Exception e) {
            logger.warn(strings[3], e);
            return null;
        }
    }

    private static String getTargetClassName(Object invokedObject, String className) throws com.fenvetra.ee.agent.util.reflect.ReflectionException {
        // With a receiver, the short name of its runtime class is used, so a subclass reports its
        // own name rather than the declaring class.
        if (invokedObject != null) {
            return com.fenvetra.ee.util.reflect.ClassLoaders.getShortClassName(invokedObject.getClass());
        } else {
            // it's null thus static so pick apart the class name
            return className.substring(className.lastIndexOf("") + 1);
        }
    }

    /**
     * Picks the receiver when invocationAsParam is set, otherwise params[paramIx] if it is in
     * range. It then returns the source's toString, or the named property's toString. A null
     * source gives defaultValue: with two params and paramIx 3 the miss is logged and the default
     * is returned. A null property value gives null, not the default. Any Throwable, such as a
     * failing getter or a null params array, is logged and mapped to defaultValue.
     */
    private static String extractValue(Object invokedObject, String invokedClassName, String invokedMethodName,
                                       Object[] params, boolean invocationAsParam, int paramIx, boolean asRootParam,
                                       String beanName, String defaultValue) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[6] +
                    MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, params, null, null) +
                    strings[4] + invocationAsParam + strings[10] + paramIx + strings[8] + strings[12] +
                    asRootParam + strings[5] + beanName + strings[11] + defaultValue + "");
        }

        try {
            Object val = null;
            if (invocationAsParam) {
                val = invokedObject;
            } else {
                if (params.length > paramIx) {
                    val = params[paramIx];
                } else {
                    logger.debug(strings[7] + paramIx + strings[9] + params.length + "");
                }
            }

            if (val == null) {
                return defaultValue;
            } else {
                if (asRootParam) {
                    return val.toString();
                } else {
                    Object v = com.fenvetra.ee.agent.util.reflect.ReflectionUtil.getProperty(val, beanName);
                    return ((v == null) ? null : v.toString());
                }
            }

        } catch (Throwable e) {
            logger.warn(strings[3], e);
            return defaultValue;
        }
    }

    /**
     * True when StringUtils.indexOfDelimiter reports a position of 0 or more.
     */
    public static boolean containsDelimiter(String operationString) {
        return !((com.fenvetra.ee.util.string.StringUtils.indexOfDelimiter(operationString) < 0));
    }

    /**
     * The toString argument becomes extract's defaultValue, used when the selected object is null
     * or extraction throws.
     */
    public static String extractFromEnvironment(MethodExecutionEnvironment mie,
                                                int splitType, String optionString, String toString)
    {
        return extract(mie.getInvokedObject(), mie.getClassName(), mie.getMethodName(), mie.getParamValues(),
                splitType, optionString, toString);
    }

    /**
     * Turns a literal into a char array; a one-character literal has its only char XORed with 0x63
     * first.
     */
    private static char[] toCharArray2(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    /**
     * XORs each char in place with a constant chosen by index modulo 5, then interns the result.
     */
    private static String decodeString(char[] chars) {
        for (int index = 0, length = chars.length; index < length; index++) {
            int i = index;
            int c = chars[i];
            switch(i % 5) {
                case 0:
                    c ^= 0x21;
                    break;
                case 1:
                    c ^= 0x7a;
                    break;
                case 2:
                    c ^= 0x7a;
                    break;
                case 3:
                    c ^= 0x57;
                    break;
                default:
                    c ^= 0x63;
                    break;
            }
            chars[i] = (char) c;
        }
        return new String(chars).intern();
    }
}
