/*
 * Derives a service name by reflection. findClass loads the first of two candidate class names
 * that is visible to the invoked object's class loader, keeps it in a weak cache, and remembers a
 * failed lookup so it is not retried. resolveServiceName uses that class to call a no-argument
 * method on the invoked object, and falls back to the object's simple class name plus a suffix.
 * nameFromObject reads a field, then a property of that field's value, then calls a one-argument
 * method with nameKey, returning null if any step yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;

public class ReflectiveNameResolver {
    /**
     * The parameter signature for the one-argument method called in nameFromObject.
     */
    private static final Class[] objectParamTypes = new Class[]{Object.class};
    /**
     * A weak reference, so the cache does not keep the found class, or its loader, reachable. If
     * the class is collected, the next findClass looks it up again.
     */
    private static volatile WeakReference<Class> cachedClass = new WeakReference<Class>(null);
    /**
     * Makes the not-found error appear at most once for as long as this class is loaded.
     */
    private static volatile boolean errorReported = false;
    private static final String[] candidateClassNames;
    /**
     * Once set to true, findClass skips the whole lookup, because this flag is reassigned only
     * inside the branch that requires it to be false.
     */
    private static boolean classNotFound;
    private static final String[] strings;
    // the argument of the short-name call, hidden like the class's other strings
    private static final Object[] nameKey = new Object[]{decodeString(encodeToChars(""))};

    static {
        // Indexes 0 and 6 are method names, 1 is a field name and 2 a property name. Index 4 is
        // the default result and 5 the fallback suffix. Indexes 3, 7, 8 and 9 are log texts.
        String[] values = new String[]{ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars(""))};
        strings = values;
        candidateClassNames = new String[]{ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars("")), ReflectiveNameResolver.decodeString(ReflectiveNameResolver.encodeToChars(""))};
    }

    public static Class findClass(Object obj, Logger log) {
        Class result = cachedClass.get();
        if (null == result && !classNotFound) {
            // The candidates are loaded through obj's class loader, and a null obj throws here.
            ClassLoader loader = obj.getClass().getClassLoader();
            for (String s : candidateClassNames) {
                try {
                    // The class is loaded without being initialized, so its static initializers do
                    // not run from this lookup.
                    result = ReflectionUtil.forName(s, false, loader);
                    cachedClass = new WeakReference<Class>(result);
                    if (log.isDebugEnabled()) {
                        log.debug(strings[7] + s);
                    }
                    break;
                } catch (ClassNotFoundException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(e.toString() + strings[9], e);
                    }
                    // When AgentFlags.overflow is non-zero, the first failed name ends the search
                    // and later candidates are not tried.
                    if (AgentFlags.overflow != 0) break;
                    continue;
                }
            }
            // Records the outcome so that a failure is not retried on later calls.
            classNotFound = result == null;
            if (classNotFound && !errorReported) {
                errorReported = true;
                log.error(strings[8]);
            }
        }
        return result;
    }

    public static String nameFromArgs(Object[] args) throws ReflectionException2 {
        // Only the first argument is used, so a null or empty array throws.
        Object argument = args[0];
        return ReflectiveNameResolver.nameFromObject(argument);
    }

    public static String nameFromObject(Object argument) throws ReflectionException2 {
        if (null != argument) {
            Object requestResponse = ReflectionUtil.getFieldValue(argument, strings[1]);
            if (null != requestResponse) {
                Object shortNameSupport = ReflectionUtil.getProperty(requestResponse, strings[2]);
                if (null != shortNameSupport) {
                    // The result is cast to String, so a method that returns another type throws a
                    // ClassCastException.
                    return (String) ReflectionUtil.invokeMethod(shortNameSupport, strings[0], objectParamTypes,
                            nameKey);
                }
            }
        }
        return null;
    }

    public static String resolveServiceName(MethodInvocationContext context, Logger log) {
        Object servletObject = context.getExecutionEnvironment().getInvokedObject();
        // The default is returned when the lookup throws a ReflectionException2.
        String result = strings[4];
        try {
            Class clz = ReflectiveNameResolver.findClass(servletObject, log);
            // The method is called only when the class was found and the invoked object is an
            // instance of it. A null return keeps the default.
            if (null != clz && clz.isAssignableFrom(servletObject.getClass())) {
                String name = (String) ReflectionUtil.invokeClassMethod(clz, servletObject, strings[6],
                        ReflectionUtil.emptyArgs, ReflectionUtil.noCache);
                if (null != name) {
                    result = name;
                }
                // When AgentFlags.overflow is non-zero, the name found above is replaced by the
                // simple-name fallback below.
                if (AgentFlags.overflow == 0) {
                    return result;
                }
            }
            // Reached when the class is missing or the object is not an instance of it. For
            // example, a class Foo gives "Foo" plus strings[5].
            result = servletObject.getClass().getSimpleName() + strings[5];
        } catch (ReflectionException2 e) {
            log.error(strings[3], e);
        }
        return result;
    }


    // First step of decoding an obfuscated string literal.
    private static char[] encodeToChars(String value) {
        final char[] string = value.toCharArray();
        if (string.length == 1) {
            // A one-character input is XORed with 25, the same value as the default key below.
            string[0] ^= 25;
        }
        return string;
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decodeString(char[] words) {
        int n = words.length;
        char[] string = words;
        for (int i = 0; i < n; ++i) {
            int key = 0;
            // The key cycles with the position modulo 5: index 8 gives 3 and uses 48.
            switch (i % 5) {
                case 0: {
                    key = 70;
                    break;
                }
                case 1: {
                    key = 12;
                    break;
                }
                case 2: {
                    key = 21;
                    break;
                }
                case 3: {
                    key = 48;
                    break;
                }
                default: {
                    key = 25;
                    break;
                }
            }
            string[i] = (char) (string[i] ^ key);
        }
        return new String(string).intern();
    }
}
