/*
 * Reads an int field, named by strings[4], by reflection, but only from objects whose runtime
 * class name equals className exactly. Null objects, other classes, a null field value and
 * reflection failures all yield DEFAULT_VALUE. Only reflection errors not marked ignorable are
 * logged at error level. Callers cannot tell a stored -1 apart from a failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveIntReader {

    private static final String className;
    /**
     * Five constants by index: 0 is the null-object message, 1 the error message, 2 the
     * class-mismatch prefix, 3 the null-value message and 4 the field name.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded string constants.
    static {
        String[] strings0 = new String[5];
        char[] ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 'w' : (i % 5 == 1 ? 'p' : (i % 5 == 2 ? 'T' : (i % 5 == 3 ? 0x13 : ':')));
        className = new String(ch).intern();
        ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 'w' : (i % 5 == 1 ? 'p' : (i % 5 == 2 ? 'T' : (i % 5 == 3 ? 0x13 : ':')));
        strings0[0] = new String(ch).intern();
        ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 'w' : (i % 5 == 1 ? 'p' : (i % 5 == 2 ? 'T' : (i % 5 == 3 ? 0x13 : ':')));
        strings0[1] = new String(ch).intern();
        ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 'w' : (i % 5 == 1 ? 'p' : (i % 5 == 2 ? 'T' : (i % 5 == 3 ? 0x13 : ':')));
        strings0[2] = new String(ch).intern();
        ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 'w' : (i % 5 == 1 ? 'p' : (i % 5 == 2 ? 'T' : (i % 5 == 3 ? 0x13 : ':')));
        strings0[3] = new String(ch).intern();
        ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 'w' : (i % 5 == 1 ? 'p' : (i % 5 == 2 ? 'T' : (i % 5 == 3 ? 0x13 : ':')));
        strings0[4] = new String(ch).intern();
        strings = strings0;
    }

    public static final int DEFAULT_VALUE = -1;

    public static int readInt(Logger logger, Object object) {

        if (object == null) {
            logger.debug(strings[0]);
            return DEFAULT_VALUE;
        }

        String actualClassName = object.getClass().getName();
        // The name must match exactly, so a subclass of the expected class also returns -1.
        if (!actualClassName.equals(className)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + actualClassName);
            }
            return DEFAULT_VALUE;
        }

        // Preset so that a caught exception leaves -1 as the result.
        int result = DEFAULT_VALUE;
        try {
            result = readIntValue(logger, object);
        } catch (ReflectionException2 ex) {
            if (!ex.isIgnorable()) {
                logger.error(strings[1], ex);
            }
        }

        return result;
    }

    private static int readIntValue(Logger logger, Object object) throws ReflectionException2 {
        // The field value must be an Integer or null. Any other type fails the cast with a
        // ClassCastException, which readInt does not catch.
        Integer value =  (Integer) ReflectionUtil.getValue(logger, object, strings[4]);
        if (value == null) {
            logger.debug(strings[3]);
            return DEFAULT_VALUE;
        }

        return value;
    }
}
