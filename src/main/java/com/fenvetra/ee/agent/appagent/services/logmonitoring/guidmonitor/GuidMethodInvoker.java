/*
 * Reflectively calls a tracker's static start or end method named by a GuidTrackerConfig, loading
 * the target class through a class loader chosen by the config's strategy. invokeStartGuid and
 * invokeEndGuid are the entry points the dispatcher uses. They wrap invokeStartMethod and
 * invokeEndMethod and turn each failure into a warning log, so a missing class or method never
 * reaches the instrumented application. The start call passes the config name and the GUID, and
 * the end call passes only the config name. Both calls use a null receiver, so the resolved
 * methods must be static.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class GuidMethodInvoker {

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Warning prefixes used by the catch blocks below: index 0 goes before a method name, index 1
     * before a class name, and index 2 is logged alone for any other failure.
     */
    private static final String[] strings =
            {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Swallows every Throwable from the start call. NoSuchMethodException,
     * InvocationTargetException (which wraps an exception thrown by the tracker itself) and
     * runtime errors all fall through to the last catch.
     */
    public static void invokeStartGuid(final GuidTrackerConfig config,
                                       Object invokedObject,
                                       String guid) {
        try {

            invokeStartMethod(config, invokedObject, guid);
        }

        catch (ClassNotFoundException e) {
            // Logs the same value that was handed to Class.forName.
            logger.warn(strings[1] + config.getClassName());
        }

        catch (IllegalAccessException e) {
            logger.warn(strings[0] + config.getMethodName());
        }

        catch (Throwable e) {
            logger.warn(strings[2]);
            // The stack trace goes to standard error, not to the agent logger.
            e.printStackTrace();
        }
    }

    /**
     * Mirror of invokeStartGuid for the end call, with identical error handling.
     */
    public static void invokeEndGuid(final GuidTrackerConfig config,
                                     Object invokedObject,
                                     String guid) {
        try {

            invokeEndMethod(config, invokedObject, guid);
        }

        catch (ClassNotFoundException e) {
            logger.warn(strings[1] + config.getClassName());
        }

        catch (IllegalAccessException e) {
            logger.warn(strings[0] + config.getMethodName());
        }

        catch (Throwable e) {
            logger.warn(strings[2]);
            e.printStackTrace();
        }
    }

    /**
     * Resolves the class, looks up the public method named by getEndMethodName with
     * getEndParameterTypes, and invokes it statically with the config name as its only argument.
     */
    public static void invokeEndMethod(final GuidTrackerConfig config,
                                       Object invokedObject,
                                       String guid)
            throws ClassNotFoundException,
            NoSuchMethodException,
            InvocationTargetException,
            IllegalAccessException {

        String className = config.getClassName();
        ClassLoaderStrategy strategy = config.getStrategy();

        Class clazz;
        // With APP_CONTEXT_THEN_INVOKED_CLASSLOADER the class is first loaded through the thread
        // context class loader. Every other strategy uses the loader of the invoked object's
        // class, which throws NullPointerException if invokedObject is null. Passing true runs
        // static initializers on first load.
        switch (strategy) {
            case APP_CONTEXT_THEN_INVOKED_CLASSLOADER:
                int state = AgentFlags.state;
                // A null context loader makes Class.forName fall back to the bootstrap loader.
                ClassLoader appContextClassLoader = Thread.currentThread().getContextClassLoader();
                clazz = Class.forName(className, true, appContextClassLoader);
                if (state != 0) {
                    clazz = Class.forName(className, true, invokedObject.getClass().getClassLoader());
                }
                break;
            default:
                clazz = Class.forName(className, true, invokedObject.getClass().getClassLoader());
        }

        // getMethod finds only public methods, inherited ones included. The parameter types must
        // match exactly, and a null array is treated as no parameters.
        Method method = clazz.getMethod(config.getEndMethodName(), config.getEndParameterTypes());

        // An instance method with a null receiver throws NullPointerException. A parameter count
        // other than one throws IllegalArgumentException. Both are caught by the wrapper's
        // Throwable branch.
        method.invoke
                (null, config.getName());
    }

    public static void invokeStartMethod(final GuidTrackerConfig config,
                                         Object invokedObject,
                                         String guid)
            throws ClassNotFoundException,
            NoSuchMethodException,
            InvocationTargetException,
            IllegalAccessException {

        int state = AgentFlags.state;
        String className = config.getClassName();
        ClassLoaderStrategy strategy = config.getStrategy();

        Class clazz;
        switch (strategy) {
            case APP_CONTEXT_THEN_INVOKED_CLASSLOADER:
                ClassLoader appContextClassLoader = Thread.currentThread().getContextClassLoader();
                clazz = Class.forName(className, true, appContextClassLoader);
                if (state != 0) {
                    int count = AgentFlags.counter;
                    AgentFlags.counter = count + 1;
                    clazz = Class.forName(className, true, invokedObject.getClass().getClassLoader());
                }
                break;
            default:
                clazz = Class.forName(className, true, invokedObject.getClass().getClassLoader());
        }

        // The start method's declared parameter types must accept the two arguments passed below:
        // the config name and the GUID.
        Method method = clazz.getMethod(config.getMethodName(), config.getParameterTypes());

        method.invoke
                (null, config.getName(), guid);
    }

    /**
     * Copies the input into a fresh array. A single-character input is also XORed with one fixed
     * value before decodeString applies its key cycle.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x17;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars) {
        // Each character is XORed with one of five keys chosen by its position modulo 5. For
        // example, index 7 uses the case 2 key. Interning makes equal results share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
