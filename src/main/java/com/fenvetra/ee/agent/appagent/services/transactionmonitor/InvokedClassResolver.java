/*
 * Resolves the class and the name for an intercepted invocation. When the invoked object's class
 * name hashes to a fixed value, a reflective path is used. The class comes from a field read
 * followed by two method calls, and the name from a two-step field path on the first parameter. If
 * reflection fails unexpectedly, the error is logged and a static switch is turned off for the
 * rest of the process. That call and every later one then fall back to the object's runtime class
 * or the plain method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;

public class InvokedClassResolver {
    private static final String[] strings = new String[]{
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };
    /**
     * A matching hash alone selects the reflective path; the class name itself is never compared.
     */
    private static int classNameHash = decodeString(toXorChars("")).hashCode();
    /**
     * Each switch is cleared on the first unexpected ReflectionException2 and is never set back to
     * true.
     */
    private static boolean useInvokedClassLookup = true;
    private static boolean useInvokedNameLookup = true;

    public static Class getInvokedClass(MethodExecutionEnvironment methodEnv, AgentLogger logger) {
        try {
            // While the switch is on, an object whose class name hash does not match gets null
            // here rather than its runtime class.
            if (useInvokedClassLookup)
                return getReflectedClass(methodEnv);
            return getInvokedClassDirect(methodEnv);
        } catch (ReflectionException2 e) {
            // An expected exception falls back for this call only and keeps the reflective path
            // enabled for later calls.
            if (!e.isExpected()) {
                logger.error(strings[6], e);
                useInvokedClassLookup = false;
            }
            return getInvokedClassDirect(methodEnv);
        }
    }

    private static Class getInvokedClassDirect(MethodExecutionEnvironment methodEnv) {
        return methodEnv.getInvokedObject().getClass();
    }

    private static Class getReflectedClass(MethodExecutionEnvironment methodEnv) throws ReflectionException2 {
        Object invokedObject = methodEnv.getInvokedObject();
        if (invokedObject.getClass().getName().hashCode() == classNameHash) {
            // The chain is a field of the invoked object, then a method called on that field's
            // value, then a method called on that result. The last method's return value is cast
            // to Class.
            Object fieldValue = ReflectionUtil.getFieldValue(invokedObject, strings[2]);
            Object methodResult = ReflectionUtil.invokeMethod(fieldValue, strings[4], true);
            return (Class)ReflectionUtil.invokeMethod(methodResult, strings[3], true);
        }
        return null;
    }

    public static String getInvokedName(MethodExecutionEnvironment methodEnv, AgentLogger logger) {
        try {
            if (useInvokedNameLookup)
                return getReflectedName(methodEnv, logger);
            return getMethodName(methodEnv, logger);
        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[5], e);
                useInvokedNameLookup = false;
            }
            return getMethodName(methodEnv, logger);
        }
    }

    private static String getReflectedName(MethodExecutionEnvironment methodEnv, AgentLogger logger) throws ReflectionException2 {
        Object invokedObject = methodEnv.getInvokedObject();
        if (invokedObject.getClass().getName().hashCode() == classNameHash) {
            // Requires at least one parameter; with an empty parameter array this index throws,
            // and the exception is not a ReflectionException2.
            Object firstParam = methodEnv.getParamValues()[0];
            return (String)ReflectionUtil.getFieldValueByPath(firstParam, new String[]{strings[1], strings[0]});
        }
        return null;
    }

    private static String getMethodName(MethodExecutionEnvironment methodEnv, AgentLogger logger) {
        return methodEnv.getMethodName();
    }

    /**
     * Leaves the characters unchanged unless there is exactly one, which is then XORed with 26.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length != 1)
            return chars;
        chars[0] = (char) ((int) chars[0] ^ 26);
        return chars;
    }

    /**
     * XORs each character in place with 91, 58, 69, 28 or 26 by index modulo 5 (index 4 uses 26)
     * and interns the result.
     */
    private static String decodeString(char[] chars) {
        char[] buffer = chars;
        for (int index = 0, length = chars.length; index < length; ++index) {
            buffer[index] = ((char) ((int) chars[index] ^ (switch (index % 5) {case 0: yield 91; case 1: yield 58; case 2: yield 69; case 3: yield 28; default: yield 26;}
            )));
        }
        return new String(buffer).intern();
    }

}
