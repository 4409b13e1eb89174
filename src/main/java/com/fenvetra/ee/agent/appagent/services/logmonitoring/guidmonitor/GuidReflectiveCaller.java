/*
 * Calls static methods on a class described by a Profile, loading the class through the thread's
 * context class loader and finding the method with Class.getMethod. Loaded classes and found
 * methods are kept in WeakReference arrays indexed by the profile index, so repeat calls skip the
 * lookup while the class can still be collected. The invoke methods pass the profile argument and,
 * in the two-argument form, an extra string. invokeQuietly wraps either form, logs by exception
 * type and returns false on any failure, and GuidThresholdTracker counts those false results.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GuidReflectiveCaller {

    private static final Logger logger;
    private static final String[] strings = {decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
    /**
     * Each array has one slot per profile index, 0 or 1; since the key is only the index,
     * whichever context loader first resolves a class supplies it to later calls until the
     * reference is cleared.
     */
    private static WeakReference<Class<?>>[] classCache;
    private static WeakReference<Method>[] methodCache;
    private static WeakReference<Method>[] stringMethodCache;

    static {
        logger = Logger.getLogger(decode(prepare("")));
        classCache = new WeakReference[2];
        stringMethodCache = new WeakReference[2];
        methodCache = new WeakReference[2];
    }

    /**
     * Returns true only when the target returned normally; an exception thrown by the target
     * arrives wrapped in InvocationTargetException and lands in the Throwable branch, which also
     * prints the stack trace.
     */
    public static boolean invokeQuietly(Profile profile, String arg) {
        try {
            GuidReflectiveCaller.invoke(profile, arg);
            return true;
        } catch (ClassNotFoundException cnfe) {
            logger.trace(strings[6] + profile.getClassName() + strings[5] + Thread.currentThread().getContextClassLoader(), cnfe);
        } catch (IllegalAccessException iae) {
            logger.warn(strings[8] + profile.getMethodName() + strings[2] + Thread.currentThread().getContextClassLoader(), iae);
        } catch (NoSuchMethodException nsme) {
            // A missing method is logged at info, more visibly than a missing class, which goes
            // only to trace.
            logger.info(strings[4] + profile.getClassName() + "" + profile.getMethodName() + strings[3] + Thread.currentThread().getContextClassLoader(), nsme);
        } catch (Throwable t) {
            logger.trace(strings[7], t);
            t.printStackTrace();
        }
        return false;
    }

    public static boolean invokeQuietly(Profile profile) {
        try {
            GuidReflectiveCaller.invoke(profile);
            return true;
        } catch (ClassNotFoundException cnfe) {
            logger.trace(strings[6] + profile.getClassName() + strings[5] + Thread.currentThread().getContextClassLoader(), cnfe);
        } catch (IllegalAccessException iae) {
            logger.warn(strings[8] + profile.getMethodName() + strings[2] + Thread.currentThread().getContextClassLoader(), iae);
        } catch (NoSuchMethodException nsme) {
            logger.info(strings[4] + profile.getClassName() + "" + profile.getMethodName() + strings[3] + Thread.currentThread().getContextClassLoader(), nsme);
        } catch (Throwable t) {
            logger.trace(strings[7], t);
            t.printStackTrace();
        }
        return false;
    }

    public static void invoke(Profile profile) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        // The one-argument form uses the profile's single-argument name and types and passes
        // false, so its Method goes to methodCache.
        Method method = GuidReflectiveCaller.findMethod(GuidReflectiveCaller.loadClass(profile.getClassName(), profile.getIndex()), profile.getSingleArgMethodName(), profile.getSingleArgParameterTypes(),
                profile.getIndex(), false);
        // The null receiver means the target must be static; Method.invoke on an instance method
        // with a null receiver throws NullPointerException.
        method.invoke(null, profile.getArgument());
    }

    public static void invoke(Profile profile, String arg) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = GuidReflectiveCaller.findMethod(GuidReflectiveCaller.loadClass(profile.getClassName(), profile.getIndex()), profile.getMethodName(), profile.getParameterTypes(),
                profile.getIndex(), true);
        // The profile's argument comes first and the caller's string second, matching the
        // two-element parameter types in the profile.
        method.invoke(null, profile.getArgument(), arg);
    }

    private static Class<?> loadClass(String className, int index) throws ClassNotFoundException {
        Class trackerClass;
        // A hit needs both the reference and its referent; once the class has been collected this
        // falls through and the class is loaded again.
        if (classCache[index] != null && (trackerClass = classCache[index].get()) != null) {
            return trackerClass;
        }
        // The current thread's context class loader is used, so the same name can resolve
        // differently per thread before the cache is filled.
        trackerClass = ReflectionUtil.loadClass(className, false, Thread.currentThread().getContextClassLoader());
        if (trackerClass != null) {
            classCache[index] = new WeakReference<>(trackerClass);
            if (AgentFlags.mode == 0)
                return trackerClass;
        }
        // A null from the loader becomes a ClassNotFoundException with a fixed message, which
        // invokeQuietly logs at trace.
        throw new ClassNotFoundException(strings[9]);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, int index, boolean isStringMethod) throws NoSuchMethodException {
        WeakReference<Method>[] cache;
        int mode = AgentFlags.mode;
        // With mode 0, two-argument lookups use stringMethodCache so they do not overwrite the
        // one-argument Method kept in the same slot of methodCache.
        if (isStringMethod) {
            cache = stringMethodCache;
            if (mode != 0) {
                cache = methodCache;
            }
        } else {
            cache = methodCache;
        }
        if (cache[index] != null) {
            Method cached = cache[index].get();
            if (cached != null) {
                return cached;
            }
        }
        // getMethod finds only public methods, inherited ones included, and throws
        // NoSuchMethodException itself when none matches.
        Method method = clazz.getMethod(methodName, parameterTypes);
        if (method != null) {
            cache[index] = new WeakReference<>(method);
            if (mode == 0)
                return method;
        }
        throw new NoSuchMethodException(strings[0] + methodName + strings[1] + clazz.getName());
    }

    /**
     * A one-character array is XORed once here with a fixed value before decode XORs it again;
     * other lengths pass unchanged.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        // Each char is XORed with a key chosen by index % 5, so index 5 reuses the key of index 0.
        for (int index = 0; length > index; index++) {
            char current = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (current ^ key);
        }
        return new String(chars).intern();
    }
}
