/*
 * Reads a List from a named field of the given object by reflection and passes each element, with
 * the caller's logger and string, to ReflectiveInjector.inject. When AgentFlags.controlFlag is set
 * at call time, only the first element is handled. A null list is logged at debug level and ends
 * the call with no work. Reflection and class-loading failures pass to the caller. The field name
 * and the debug message come from a two-entry static table built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;

public class CollectionDispatcher {
    private static final String[] strings;

    public static void dispatchToEach(Logger logger, String str, Object obj) throws ReflectionException2, ClassNotFoundException {
        // The flag is read once before the loop, so a change made during iteration does not affect
        // this call.
        boolean stopAfterFirst = AgentFlags.controlFlag;
        List list = (List) ReflectionUtil.getFieldValue(obj, strings[1]);
        if (list == null) {
            logger.debug(strings[0]);
            return;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // An exception thrown by inject ends the loop, so later elements are not handled.
            ReflectiveInjector.inject(logger, str, it.next());
            // With the flag set, a three-element list has only its first element passed to inject.
            if (stopAfterFirst) {
                return;
            }
        }
    }

    // Decodes the XOR-obfuscated string constants.
    static {
        // Each entry is built by XORing every char with a key chosen by index mod 5. Indexes 0 to
        // 3 have their own case and index 4 falls back to 'G', so index 5 reuses the key of index
        // 0.
        String[] strArr = new String[2];
        char[] cArr = "".toCharArray();
        int length = cArr.length;
        int i = 0;
        while (length > i) {
            char c3 = cArr[i];
            int i2 = i % 5;
            char c4 = 'G';
            switch (i2) {
                case 0:
                    c4 = 10;
                    break;
                case 1:
                    c4 = 'Y';
                    break;
                case 2:
                    c4 = 'o';
                    break;
                case 3:
                    c4 = 'a';
                    break;
            }
            cArr[i] = (char) (c3 ^ c4);
            i++;
        }
        strArr[0] = new String(cArr).intern();
        char[] cArr2 = "".toCharArray();
        int length2 = cArr2.length;
        int i3 = 0;
        while (length2 > i3) {
            char c6 = cArr2[i3];
            int i4 = i3 % 5;
            char c7 = 'G';
            switch (i4) {
                case 0:
                    c7 = 10;
                    break;
                case 1:
                    c7 = 'Y';
                    break;
                case 2:
                    c7 = 'o';
                    break;
                case 3:
                    c7 = 'a';
                    break;
            }
            cArr2[i3] = (char) (c6 ^ c7);
            i3++;
        }
        strArr[1] = new String(cArr2).intern();
        strings = strArr;
    }
}
