/*
 * Builds a display name for an intercepted call from the invoked object's class and the called
 * method. SpringBeanInterceptor.resolveName supplies a name for the class. A path read from an
 * annotation attribute on a public method of the same name, if one exists, replaces the method
 * name. The parts are joined with SEPARATOR unless the path begins with PREFIX. An empty result or
 * any exception gives null; the exception is logged as a warning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class ReflectionNameResolver {
    private static final Logger LOGGER;
	public static final String SEPARATOR = "";
    /**
     * Entries 0 and 1 are the arguments of the annotation attribute lookup, entry 2 prefixes the
     * debug message and entry 3 is the warning text.
     */
    private static final String[] strings;

    static {
        String[] temp = new String[4];
        temp[0] = decodeString(toXorChars(""));
        temp[1] = decodeString(toXorChars(""));
        temp[2] = decodeString(toXorChars(""));
        temp[3] = decodeString(toXorChars(""));
        strings = temp;
        LOGGER = Logger.getLogger(decodeString(toXorChars("")));
    }


    public static String resolveMethodName(MethodExecutionEnvironment mee) {
        // Read once up front, so the whole loop sees one value. When the flag is set, only the
        // first method returned by getMethods is examined, whether or not it matches.
        boolean controlFlag = AgentFlags.controlFlag;
        try {
            StringBuilder methodName = new StringBuilder();

            String baseClassName = null;
            String operation = null;

            String subName = SpringBeanInterceptor.resolveName(
                    mee.getInvokedObject().getClass().getName());

            Method[] methods = mee.getInvokedObject().getClass().getMethods();
            for (Method m : methods) {
                try {
                    // Overloads share a name, so any public method with the called name can supply
                    // the path.
                    if (m.getName().equals(mee.getMethodName())) {
                        Object annotation = ReflectionUtil.getAnnotationAttribute(
                                m, strings[1]+"", strings[0]+"");
                        if (annotation != null) {
                            // A value that is not a String[] throws ClassCastException, which the
                            // per-method catch does not handle. It reaches the outer catch, which
                            // logs a warning, and the method returns null.
                            String[] paths = (String[]) annotation;
                            if (paths != null && paths.length > 0) {
                                // Only the first path element is used. With controlFlag false, the
                                // loop stops at the first method that has at least one path.
                                operation = paths[0];
                                // the first matching method with a path value wins
                                if (!controlFlag) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (ReflectionException2 ignore) {
                }
                if (controlFlag) {
                    break;
                }
            }

            if (baseClassName != null) {
                if (operation != null) {
                    methodName.append(baseClassName);
                    if (!operation.startsWith(PREFIX)) {
                        methodName.append(SEPARATOR);
                    }
                    methodName.append(operation);
                } else {
                    methodName
                            .append(baseClassName)
                            .append(SEPARATOR)
                            .append(mee.getMethodName());
                }
            } else {
                // When there is a path but no resolved class name, the result is the path alone.
                if (operation != null) {
                    if (subName != null) {
                        methodName.append(subName);
                        // A path that starts with PREFIX is appended directly; any other path gets
                        // SEPARATOR first.
                        if (!operation.startsWith(PREFIX)) {
                            methodName.append(SEPARATOR);
                        }
                    }
                    methodName.append(operation);
                } else {
                    // With no annotation path, the name is the resolved class name, SEPARATOR and
                    // the called method's name.
                    methodName.append(subName)
                            .append(SEPARATOR)
                            .append(mee.getMethodName());
                }
            }


            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[2]+""+methodName.toString());
            }


            // An empty builder gives null, the same value returned after an exception.
            return (methodName.length() != 0 ?
                    methodName.toString()
                    : null);
        } catch (Exception ex) {
            LOGGER.warn(strings[3]+"", ex);
        }
        return null;
    }

	public static final String PREFIX = "";


    /**
     * A one-character input is XORed here with 0x76 and again by decodeString at index 0 with 0xd.
     * Longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 0x76;
        }
        return chars;
    }


    /**
     * Changes the given array in place, choosing the key by index mod 5; for example, index 6 uses
     * the key of case 1. The result is interned.
     */
    private static String decodeString(char[] value) {
        for(int i = 0, len = value.length; i < len; i++) {
            int index = (i % 5);
            switch(index) {
                case 0:
                    value[i] ^= 0xd;
                    break;
                case 1:
                    value[i] ^= 0x2b;
                    break;
                case 2:
                    value[i] ^= 0x7f;
                    break;
                case 3:
                    value[i] ^= 0x2f;
                    break;
                case 4:
                    value[i] ^= 0x76;
                    break;
            }
        }
        return new String(value).intern();
    }

}
