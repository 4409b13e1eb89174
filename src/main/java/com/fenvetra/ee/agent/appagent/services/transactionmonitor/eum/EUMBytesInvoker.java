/*
 * Writes a string to a target object by calling a method, chosen by name, through reflection with
 * two arguments: the string and its bytes in the platform default charset. The parameter types
 * come from InjectionRule. A reflection failure is caught and logged with the method name and
 * target class name, unless the exception reports itself as silent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class EUMBytesInvoker implements EUMInvoker {
    /**
     * Two message fragments are built once when the class loads and are placed around the method
     * name in the error log.
     */
    static private final String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    public void write(Object type, String methodName, String arg) {
        try {
            // getBytes() uses the platform default charset, so the byte argument depends on the
            // JVM's settings; a null arg throws NullPointerException, which this catch does not
            // handle.
            ReflectionUtil.invokeMethod(type, methodName,
                InjectionRule.stringAndBytesParamTypes, new Object [] {arg, arg.getBytes()});
        }
        catch (ReflectionException2 ex) {
            if (!ex.isSilent()) {
                InjectionRule.getLogger().error(encodedStrings[1] + methodName + encodedStrings[0] + type.getClass().getName(), ex);
            }
        }
    }

    private static char[] toXorChars(String strval) {
        return strval.toCharArray();
    }
    /**
     * Each character is XORed in place with one of five key characters picked by its index mod 5
     * (index 7 uses the case 2 key), and the result is interned; the array it changes comes fresh
     * from toCharArray, so no literal is altered.
     */
    private static String xorDecode(char[] val) {
        int i = 0;
        for (int l = val.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    val[i] = (char) ('6' ^ val[i]);
                    break;
                case 1:
                    val[i] = (char) (';' ^ val[i]);
                    break;
                case 2:
                    val[i] = (char) ('(' ^ val[i]);
                    break;
                case 3:
                    val[i] = (char) ('^' ^ val[i]);
                    break;
                default:
                    val[i] = (char) ('1' ^ val[i]);
                    break;
            }
        }
        return new String(val).intern();
    }
}
