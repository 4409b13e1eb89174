/*
 * For a target object, creates an instance of a named bridge class through the target's own class
 * loader. It initializes the bridge with a fixed argument, sets the caller's string on it, then
 * invokes a named method on the target with a constant string and the bridge. The bridge is fully
 * set up before the target receives it. A null target or a null bridge is logged at debug level
 * and the call returns. Reflection and class-loading exceptions pass to the caller, such as
 * CollectionDispatcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveInjector {
    private static final String skipClassName;
    private static final String invokeMethodName;
    private static final String bridgeClassName;
    private static final String initMethodName;
    private static final String setSourceMethodName;
    private static final Object[] initArgs;
    private static final String[] strings;

    public static void inject(Logger logger, String str, Object obj) throws ReflectionException2, ClassNotFoundException {
        if (obj == null) {
            logger.debug(strings[1]);
            return;
        }
        String name = obj.getClass().getName();
        // The class-name debug line is suppressed for the one class name held in skipClassName.
        if (!skipClassName.equals(name) && logger.isDebugEnabled()) {
            logger.debug(strings[2] + name);
        }
        // Loading through the target's class loader resolves the bridge class where the target
        // lives, so the later call can pass it to the target.
        Object bridge = ReflectionUtil.newInstance(bridgeClassName, obj.getClass().getClassLoader());
        if (bridge == null) {
            logger.debug(strings[3]);
            return;
        }
        ReflectionUtil.invokeMethod(bridge, initMethodName, ReflectionFlags.STRING_PARAMETER_TYPES, initArgs);
        ReflectionUtil.invokeMethod(bridge, setSourceMethodName, ReflectionFlags.STRING_PARAMETER_TYPES, new Object[]{str});
        // The parameter types are built from the bridge's runtime class, so the method lookup on
        // the target uses that exact class next to String.
        ReflectionUtil.invokeMethod(obj, invokeMethodName, new Class[]{String.class, bridge.getClass()}, new Object[]{strings[0], bridge});
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] cArr) {
        // XORs each char in place with a key chosen by index mod 5, using 'B' for index 4, and
        // returns an interned string.
        int length = cArr.length;
        int i = 0;
        char[] cArr2 = cArr;
        while (length > i) {
            char c = cArr2[i];
            int i2 = i % 5;
            char c2 = 'B';
            switch (i2) {
                case 0:
                    c2 = '3';
                    break;
                case 1:
                    c2 = 2;
                    break;
                case 2:
                    c2 = 'a';
                    break;
                case 3:
                    c2 = 'z';
                    break;
            }
            cArr2[i] = (char) (c ^ c2);
            i++;
        }
        return new String(cArr2).intern();
    }

    static {
        // Sets every name, the four-entry message table and initArgs when the class loads, before
        // any call to inject can read them.
        String[] strArr = new String[4];
        bridgeClassName = decode(toChars(""));
        invokeMethodName = decode(toChars(""));
        skipClassName = decode(toChars(""));
        initMethodName = decode(toChars(""));
        setSourceMethodName = decode(toChars(""));
        strArr[0] = decode(toChars(""));
        strArr[1] = decode(toChars(""));
        strArr[2] = decode(toChars(""));
        strArr[3] = decode(toChars(""));
        strings = strArr;
        initArgs = new Object[]{decode(toChars(""))};
    }

    private static char[] toChars(String str) {
        // Only one-char inputs receive the extra XOR with 'B'.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'B');
        }
        return charArray;
    }
}
