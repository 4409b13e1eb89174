/*
 * Wraps one target object and calls its methods by name through reflection. ReflectionUtil finds
 * the method from explicit parameter types or from the arguments' runtime classes. unwrap gives
 * package code access to the wrapped object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ReflectiveInvoker {
    private Object target;
    private static final String separator = decodeString("".toCharArray());

    public ReflectiveInvoker(Object targetObject) {
        target = targetObject;
    }

    public Object invoke(String methodName, Class[] paramsTypes, Object... args) throws ReflectionException2, InvocationTargetException, IllegalAccessException {
        // With no types given, each argument's runtime class is used, so every argument must be
        // non-null or getClass throws NullPointerException.
        if (paramsTypes == null) {
            paramsTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                paramsTypes[i] = args[i].getClass();
            }
        }
        // An empty type array is passed as null to findMethod.
        final Method method = ReflectionUtil.findMethod(methodName, target, paramsTypes.length != 0 ? paramsTypes : null);
        if (method != null) {
            return method.invoke(target, args);
        } else {
            // A missing method raises NoSuchMethodError, an Error, not one of the declared
            // exceptions.
            throw new NoSuchMethodError(methodName + separator + target.getClass().getName());
        }
    }

    static Object unwrap(ReflectiveInvoker invoker) {
        return invoker.target;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5: 0→124, 1→52, 2→82, 3→84,
     * 4→15.
     */
    private static String decodeString(char[] chars) {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 15 : 84 :
                                        82 : 52 : 124));
        }
        return new String(chars).intern();
    }
}
