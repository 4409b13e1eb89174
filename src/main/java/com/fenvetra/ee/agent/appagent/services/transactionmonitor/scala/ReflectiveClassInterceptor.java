/*
 * On entry to the intercepted method, takes a pending name from ExitCallNameCache and passes it
 * through a chain of reflective calls on three classes, loaded from the target's own class loader.
 * The final value of that chain is handed to a method on the target. The classes are found by name
 * through a cache kept per thread and per loader. Argument arrays held per thread are reused for
 * every reflective call and cleared in a finally block. Every failure is logged and ends the work
 * early, the begin hook returns null on every path, and the end hook is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ReflectiveClassInterceptor extends AbstractInterceptor {

    private final static String interceptorName;
    private final static String interceptorDescription;
    private final static int interceptorId;
    private static Logger logger;
    private static final String loaderClassName;
    private static final String targetClassName;
    private static final String helperClassName;
    // per-thread argument arrays, reused for the reflective calls
    private static final ThreadLocal<Object[]> argValues;
    /**
     * Paired with argValues: slot 0 of each holds the single parameter type and the single
     * argument of the reflective call being made.
     */
    private static final ThreadLocal<Class<?>[]> argTypes;
    /**
     * Only slot 1 of this array and of reflectTypes is written by this class, so the reflective
     * call that uses them receives whatever slot 0 already holds unchanged.
     */
    private static final ThreadLocal<Object[]> reflectValues;
    private static final ThreadLocal<Class<?>[]> reflectTypes;
    // per-thread cache of loaded classes, keyed by class loader and class name
    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> classCaches;
    /**
     * Holds the log messages, the charset name and the reflective method names, looked up by
     * index.
     */
    private static final String[] decodedStrings;

    public Object onMethodBeginTracked(Object target, String className, String methodName, Object[] args, int callId) {
        logger.debug(decodedStrings[10]);
        String removedName = ExitCallNameCache.takeRemovedName();
        // With no pending name there is nothing to pass on, so the method returns before any class
        // lookup or reflection.
        if (removedName == null) {
            logger.debug(decodedStrings[16]);
            return null;
        }
        Class<?>[] types = argTypes.get();
        Object[] values = argValues.get();
        Class<?>[] pairTypes = reflectTypes.get();
        Object[] pairValues = reflectValues.get();
        byte[] nameBytes = null;
        try {
            // The name is encoded with the charset named at index 11, and a failure here aborts
            // the call with an error log.
            nameBytes = removedName.getBytes(decodedStrings[11]);
        }
        catch(Exception exception) {
            logger.error(decodedStrings[3]);
            return null;
        }
        // The cache is chosen by the target's loader, so a class loaded through one loader is
        // never reused for another.
        Map<String, WeakReference<Class<?>>> map = getClassCache(target.getClass().getClassLoader());
        ClassLoader classloader = target.getClass().getClassLoader();
        if(logger.isDebugEnabled())
            logger.debug(decodedStrings[9] + classloader);
        // Each lookup yields null after logging if its class can't be loaded, and all three must
        // resolve before any reflective call is made.
        Class<?> loaderClass = findCachedClass(map, loaderClassName, classloader);
        Class<?> helperClass = findCachedClass(map, helperClassName, classloader);
        Class<?> targetClass = findCachedClass(map, targetClassName, classloader);
        if(loaderClass == null || helperClass == null || targetClass == null)
            return null;
        try {
            Object loadedInstance;
            Object helperInstance;
            Object helperValue;
            // Step one: a static method on the loader class builds an object from the name bytes,
            // and a null result stops the chain.
            types[0] = byte[].class;
            values[0] = nameBytes;
            loadedInstance = ReflectionUtil.invokeStaticMethod(loaderClass, loaderClass, decodedStrings[7], types, values);
            if(loadedInstance == null)
                return null;
            // Step two: a static no-argument method on the helper class gives an instance, which
            // receives the loaded object and is then asked for a value.
            helperInstance = ReflectionUtil.invokeStaticMethod(helperClass, helperClass, decodedStrings[15], ReflectionUtil.NO_PARAM_TYPES, ReflectionUtil.NO_ARGS);
            if(helperInstance == null)
                return null;
            types[0] = loaderClass;
            values[0] = loadedInstance;
            ReflectionUtil.invokeMethod(helperInstance, decodedStrings[8], types, values);
            helperValue = ReflectionUtil.invokeNoArgMethod(helperInstance, decodedStrings[6]);
            if(helperValue == null)
                return null;
            // Step three: the same static method name on the target class gives an instance, which
            // receives the helper's value through slot 1 of the pair arrays.
            Object targetInstance = ReflectionUtil.invokeStaticMethod(targetClass, targetClass, decodedStrings[15], ReflectionUtil.NO_PARAM_TYPES, ReflectionUtil.NO_ARGS);
            if(targetInstance == null)
                return null;
            pairTypes[1] = helperValue.getClass();
            pairValues[1] = helperValue;
            ReflectionUtil.invokeMethod(targetInstance, decodedStrings[14], pairTypes, pairValues);
            Object targetValue = ReflectionUtil.invokeNoArgMethod(targetInstance, decodedStrings[6]);
            // The parameter type passed for the target's method is the runtime class of the final
            // value.
            types[0] = targetValue.getClass();
            values[0] = targetValue;
            ReflectionUtil.invokeMethod(target, decodedStrings[13], types, values);
            logger.debug(decodedStrings[12] + removedName);
        }
        catch(ReflectionException2 reflectionexception) {
            // Failures that the reflection utility marks as expected are not logged, and all
            // others log a one-line error plus a debug stack trace.
            if(!reflectionexception.isExpected()) {
                logger.error(decodedStrings[5] + reflectionexception);
                logger.debug(decodedStrings[4], reflectionexception);
            }
        }
        catch(Exception exception) {
            logger.error(decodedStrings[5] + exception);
            logger.debug(decodedStrings[4], exception);
        }
        finally {
            // Clears every slot written above, so the per-thread arrays don't keep this call's
            // objects alive until the next call on the thread.
            types[0] = null;
            values[0] = null;
            pairTypes[1] = null;
            pairValues[1] = null;
        }
        return null;
    }

    /**
     * Nothing happens at method exit, because all the work is done at entry.
     */
    public void onMethodEndTracked(Object target, Object returnValue, String className, String methodName, Object[] args, Throwable throwable, Object state, int callId) {}

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * A missing entry or a cleared weak reference triggers Class.forName with initialization in
     * the given loader, and the result is stored under its own getName(). A failed load is logged,
     * returns null and caches nothing, so the next call tries again.
     */
    private Class<?> findCachedClass(Map<String, WeakReference<Class<?>>> map, String className, ClassLoader classloader) {
        Class<?> cachedClass = null;
        WeakReference<Class<?>> weakreference = map.get(className);
        if(weakreference != null)
            cachedClass = weakreference.get();
        if(cachedClass == null) {
            try {
                cachedClass = Class.forName(className, true, classloader);
                map.put(cachedClass.getName(), new WeakReference<Class<?>>(cachedClass));
            }
            catch(Exception exception) {
                logger.error(decodedStrings[0] + className + decodedStrings[2] + exception);
                logger.debug(decodedStrings[1], exception);
            }
        }
        return cachedClass;
    }

    /**
     * Creates this loader's map the first time the current thread asks for it, and later calls on
     * that thread reuse it.
     */
    private Map<String, WeakReference<Class<?>>> getClassCache(ClassLoader classloader) {
        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> map = classCaches.get();
        Map<String, WeakReference<Class<?>>> loaderCache = map.get(classloader);
        if(loaderCache == null) {
            loaderCache = new WeakHashMap<String, WeakReference<Class<?>>>();
            map.put(classloader, loaderCache);
        }
        return loaderCache;
    }

    public ReflectiveClassInterceptor() {}

    // decodes an obfuscated string constant, first step
    private static char[] fromXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x37;
        }
        return chars;
    }

    // decodes an obfuscated string constant, second step
    private static String toXorChars(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        loaderClassName = toXorChars(fromXorChars(""));
        targetClassName = toXorChars(fromXorChars(""));
        helperClassName = toXorChars(fromXorChars(""));
        interceptorName = toXorChars(fromXorChars(""));
        interceptorDescription = toXorChars(fromXorChars(""));
        decodedStrings = (new String[] {
            toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), 
            toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars(""))
        });
        interceptorId = FastInterceptorClassRegistry.Id.Akka220RemoteProtocolTransactionDecorator.ordinal();
        logger = Logger.getLogger(toXorChars(fromXorChars("")));
        argValues = new ArgValuesHolder();
        argTypes = new ArgTypesHolder();
        reflectValues = new ReflectValuesHolder();
        reflectTypes = new ReflectTypesHolder();
        classCaches = new ClassCacheHolder();
    }
}
