/*
 * Fetches a named attribute from an object by reflection, then reads one field of that attribute
 * as text and returns it as a string, int or boolean. Each typed getter first calls
 * getAttributeValue. That method invokes a method on the target with the attribute name and
 * returns null when the result's class name equals a stored string. Each getter then turns that
 * null into its own fallback. Reflection failures propagate to the caller as ReflectionException2.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * Reads attribute values of an object reflectively.
 */
public class ReflectiveFieldReader {
    /**
     * Names for the reflective lookups, filled once by the static block: index 2 is the method
     * invoked on the target, index 1 is the class name treated as absent, and indexes 0 and 3 are
     * the fields read from the returned attribute.
     */
    private static final String[] strings;
    static {
        strings = new String[]{
                xorToString("".toCharArray()),
                xorToString("".toCharArray()),
                xorToString("".toCharArray()),
                xorToString("".toCharArray())
        };
    }

    public static String getStringField(Object target, String fieldName)
            throws ReflectionException2 {
        Object attributeValue = getAttributeValue(target, fieldName);
        if (null == attributeValue) {
            return null;
        }
        // The string getter reads the field at index 3, while the int and boolean getters both
        // read index 0.
        String visibleValue = (String) ReflectionUtil.getFieldValue(
                attributeValue, strings[3]
        );
        return visibleValue;
    }

    public static int getIntField(Object target, String fieldName, int defaultIntValue)
            throws ReflectionException2 {
        Object attributeValue = getAttributeValue(target, fieldName);
        if (null == attributeValue) {
            return defaultIntValue;
        }
        String visibleValue = (String) ReflectionUtil.getFieldValue(
                attributeValue, strings[0]
        );
        return StringUtils.parseIntOrDefault(visibleValue, -1);
    }

    public static boolean getBooleanField(Object target, String fieldName)
            throws ReflectionException2 {
        Object attributeValue = getAttributeValue(target, fieldName);
        if (null == attributeValue) {
            // A missing attribute yields false, the same fallback that is handed to the parser for
            // text it cannot read.
            return false;
        }
        String visibleValue = (String) ReflectionUtil.getFieldValue(
                attributeValue, strings[0]
        );
        return StringUtils.parseBooleanOrDefault(visibleValue, false);
    }

    public static Object getAttributeValue(Object target, String attributeName)
            throws ReflectionException2 {
        // The verbose flag is read once on entry, so the counter below moves only when the flag
        // was nonzero at that moment, and only for attributes that are returned.
        final int x = AgentFlags.verboseFlag;
        Object attribute = ReflectionUtil.invokeMethod(target, strings[2],
                ReflectionFlags.DEFAULT, new Object[]{attributeName});
        if (strings[1].equals(attribute.getClass().getName())) {
            return null;
        }
        if (x != 0) {
            AgentFlags.counter++;
        }
        return attribute;
    }

    // decodes an obfuscated string in place
    private static String xorToString(char[] chars) {
        // Mutates the given array in place: each char is XORed with one of five key values picked
        // by its index modulo 5, so indexes 0, 5 and 10 share a key, and the result is interned.
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (chars[i] ^ (char) (
                    i % 5 == 0 ? 93 :
                            i % 5 == 1 ? 44 :
                                    i % 5 == 2 ? 69 :
                                            i % 5 == 3 ? 44 :
                                                    118
            ));
        }
        return new String(chars).intern();
    }
}
