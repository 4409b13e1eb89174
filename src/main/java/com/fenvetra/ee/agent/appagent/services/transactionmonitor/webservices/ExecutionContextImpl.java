/*
 * Adapts an intercepted call to CallContext. The constructor captures the invoked object, the
 * second parameter and the first parameter (used as the service name). The transport URL and
 * operation name are read from those objects by reflection on first request and kept in the two
 * cache fields. A ReflectionException2 during either read becomes an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class ExecutionContextImpl implements CallContext {
    private final Object invokedObject;
    private final Object paramObject;
    private final String name;
    /**
     * Names for the reflective reads, set once in the static block; paramTypes and methodArgs
     * describe the single String argument passed in readSecond.
     */
    private static final String parentField;
    private static final String methodName;
    private static final Class[] paramTypes;
    private static final String[] methodArgs;
    private static final String valueField;
    private static final String guardField;
    /**
     * Null means not yet read; a read that itself yields null is retried on the next call, while
     * an empty string stays cached.
     */
    private String cachedFirst;
    private String cachedSecond;
    private static final String emptyString = "";

    static {
        parentField = decodeString(toChars(""));
        methodName = decodeString(toChars(""));
        valueField = decodeString(toChars(""));
        guardField = decodeString(toChars(""));
        paramTypes = new Class[]{String.class};
        methodArgs = new String[]{decodeString(toChars(""))};
    }

    public ExecutionContextImpl(MethodExecutionEnvironment mee) {
        int flowCount = AgentFlags.passCount;
        this.cachedFirst = null;
        this.cachedSecond = null;
        this.invokedObject = mee.getInvokedObject();
        // getParamValues() needs at least two entries and a String or null first entry, or this
        // throws ArrayIndexOutOfBoundsException or ClassCastException.
        this.paramObject = mee.getParamValues()[1];
        this.name = (String) mee.getParamValues()[0];
        // Only AgentFlags.tickCount changes here, when passCount was non-zero on entry; the
        // captured fields do not depend on it.
        if (flowCount != 0) {
            int ticks = AgentFlags.tickCount;
            ticks++;
            AgentFlags.tickCount = ticks;
        }
    }

    public String getServiceName() {
        return this.name;
    }

    public String getTransportUrl() {
        if (this.cachedFirst == null) {
            this.cachedFirst = this.readFirst(this.invokedObject);
        }

        return this.cachedFirst;
    }

    public String getOperationName() {
        if (this.cachedSecond == null) {
            this.cachedSecond = this.readSecond(this.paramObject);
        }

        return this.cachedSecond;
    }

    public String getPropertyValue() {
        return null;
    }

    private String readFirst(Object first) {
        try {
            Object guard = ReflectionUtil.getMember(first, guardField);
            // A null guard member gives an empty string, which getTransportUrl then keeps without
            // further reflection.
            if (guard == null) {
                return "";
            } else {
                String value = (String) ReflectionUtil.getMember(first, valueField);
                return value;
            }
        } catch (ReflectionException2 e) {
            return "";
        }
    }

    private String readSecond(Object parent) {
        try {
            if (parent == null) {
                return "";
            } else {
                Object field = ReflectionUtil.getMember(parent, parentField);
                if (field == null) {
                    return "";
                } else if (ReflectionUtil.invokeMethod(field, methodName, paramTypes, methodArgs) == null) {
                    return "";
                } else {
                    // The value comes from the invoked object, not from parent, under the same
                    // member name readFirst uses.
                    String retVal = (String) ReflectionUtil.getMember(this.invokedObject, valueField);
                    return retVal;
                }
            }
        } catch (ReflectionException2 e) {
            return "";
        }
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR before decodeString; longer inputs pass
        // through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 7);
        }

        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        int length = chars.length;

        // The caller's array is overwritten in place, one character at a time, with a key picked
        // by index modulo 5.
        for (int i = 0; length > i; ++i) {
            char[] target = chars;
            int index = i;
            char current = chars[i];
            byte key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 7;
            }

            target[index] = (char) (current ^ key);
        }

        // Interning makes every decode of the same text return one shared String instance.
        return (new String(chars)).intern();
    }
}
