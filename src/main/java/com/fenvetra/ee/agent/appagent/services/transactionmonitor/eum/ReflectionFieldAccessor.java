/*
 * Static helpers that read or set values on objects of unknown type through reflection, each using
 * a fixed member name from messages. Any failure of the reflective step is logged with the target
 * and replaced by a default (false, null or 0). Callers therefore cannot tell a failed read from a
 * real default value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectionFieldAccessor {
    private static final Logger logger;
    /**
     * Ten log texts and member names filled by the static block; each method uses its own pair,
     * for example getIntField reads name 5 and logs with text 4.
     */
    private static final String[] messages;

    public ReflectionFieldAccessor() {
    }

    public static boolean getBooleanField(Object compositeObject) {
        try {
            // The field must hold a non-null Boolean: only ReflectionException2 is caught, so a
            // cast failure or the unboxing of a null reaches the caller.
            Boolean value = (Boolean) ReflectionUtil.getFieldValue(compositeObject, messages[3]);
            return value.booleanValue();
        } catch (ReflectionException2 e) {
            logger.error(messages[2] + compositeObject, e);
            return false;
        }
    }

    public static void setBooleanAndLong(Object param, boolean newBoolean, long newLong) {
        int count = AgentFlags.setterCount;
        try {
            // The parameter types are the primitive boolean and long classes, and the values are
            // boxed for the reflective call.
            ReflectionUtil.invokeClassMethod(param.getClass(), param, messages[7], new Class[]{Boolean.TYPE, Long.TYPE}, new Object[]{Boolean.valueOf(newBoolean), Long.valueOf(newLong)});
        } catch (ReflectionException2 e) {
            logger.error(messages[6] + param, e);
        }
        // When counter is nonzero, setterCount becomes the value read at entry plus one, whether
        // or not the call failed.
        if (AgentFlags.counter != 0) {
            count++;
            AgentFlags.setterCount = count;
        }
    }

    public static String getStringField(Object eum_param) {
        try {
            // Returns null both on failure and when the field itself holds null.
            return (String) ReflectionUtil.getFieldValue(eum_param, messages[0]);
        } catch (ReflectionException2 e) {
            logger.error(messages[1] + eum_param, e);
            return null;
        }
    }

    public static boolean getActiveFlag(Object invocationTarget) {
        try {
            // Same contract as getBooleanField, for a different field.
            Boolean fieldValue = (Boolean) ReflectionUtil.getFieldValue(invocationTarget, messages[8]);
            return fieldValue.booleanValue();
        } catch (ReflectionException2 e) {
            logger.error(messages[9] + invocationTarget, e);
            return false;
        }
    }

    public static int getIntField(Object header) {
        try {
            // A non-null Integer is required; only a failed lookup returns 0.
            Integer value = (Integer) ReflectionUtil.getFieldValue(header, messages[5]);
            return value.intValue();
        } catch (ReflectionException2 e) {
            logger.error(messages[4] + header, e);
            return 0;
        }
    }

    static {
        messages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars(""))};
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    private static char[] decodeChars(String yq) {
        char[] irrNameArr = yq.toCharArray();
        int len2 = irrNameArr.length;
        // Single-char strings get one extra XOR before decodeString; others pass through
        // unchanged.
        if (len2 == 1)
            irrNameArr[0] = (char)(irrNameArr[0] ^ 0x24);
        return irrNameArr;
    }

    private static String decodeString(char[] irrNameArr) {
        int len2 = irrNameArr.length;
        // Each char is XORed with a key that cycles every five positions, then the result is
        // interned.
        for (int i2 = 0; i2 < len2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 36;
                    break;
            }
            irrNameArr[i2] = (char)(irrNameArr[i2] ^ key);
        }
        return new String(irrNameArr).intern();
    }
}
