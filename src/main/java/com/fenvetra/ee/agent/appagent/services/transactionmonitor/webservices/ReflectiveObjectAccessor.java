/*
 * Wraps a target object and reads web-service names from it by calling no-argument methods whose
 * names are held in static constants. The service name passes through ObjectConverter; the
 * operation name goes through AxisOperationNameConverter and then RequestDescriptor.normalize; the
 * namespace is cast straight to String; the endpoint name is the service name plus a fixed suffix.
 * These readers return an empty string when the call throws ReflectionAccessException, and they
 * log a warning only when the exception is not marked ignorable. The port name comes from
 * ObjectNameResolver.resolveClassName, and the address is not supported. Two static helpers read
 * or write a named value on any object through a method invoked by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.AxisOperationNameConverter;
import com.fenvetra.ee.util.ObjectConverter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveObjectAccessor
        implements ReflectiveNameSource {
    private static final Logger log;
    public static final String primaryFieldName;
    public static final String secondaryFieldName;
    public static final String tertiaryFieldName;
    public static final String quaternaryFieldName;
    public static final String fallbackFieldName;
    /**
     * Appended to the service name by getEndpointName.
     */
    public static final String suffix;
    private Object target;
    private static final ObjectConverter converter;
    private static final AxisOperationNameConverter valueConverter;
    /**
     * Texts by index: 0 read failure, 2 service, 3 operation and 4 namespace warnings, 5 write
     * failure; indexes 1 and 6 hold the method names invoked by getReflectedField and
     * setReflectedField.
     */
    private static final String[] messages;

    static {
        // The local array is filled first and only then published to messages in a single
        // assignment.
        String[] decoded = new String[7];
        suffix = decode(unmask(""));
        quaternaryFieldName = decode(unmask(""));
        secondaryFieldName = decode(unmask(""));
        tertiaryFieldName = decode(unmask(""));
        fallbackFieldName = decode(unmask(""));
        primaryFieldName = decode(unmask(""));
        decoded[0] = decode(unmask(""));
        decoded[1] = decode(unmask(""));
        decoded[2] = decode(unmask(""));
        decoded[3] = decode(unmask(""));
        decoded[4] = decode(unmask(""));
        decoded[5] = decode(unmask(""));
        decoded[6] = decode(unmask(""));
        messages = decoded;
        log = Logger.getLogger(decode(unmask("")));
        converter = ObjectConverter.getInstance();
        valueConverter = AxisOperationNameConverter.getInstance();
    }

    public ReflectiveObjectAccessor(Object obj) {
        target = obj;
    }

    public String getServiceName() {
        try {
            // The return value of the call may be any type, so the converter turns it into the
            // string that is returned.
            Object returnValue = ReflectionUtil.invokeNoArg(target, primaryFieldName);
            String value = converter.convert(returnValue);
            return value;
        } catch (ReflectionAccessException ex) {
            if (!ex.isIgnorable()) {
                log.warn(messages[2] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    /**
     * Built on getServiceName, so a failed service read still yields a result: an empty name plus
     * the suffix gives just the suffix.
     */
    public String getEndpointName() {
        boolean flag = AgentFlags.primarySwitch;
        String primeName = getServiceName();
        String suffixedName = primeName + suffix;
        if (AgentFlags.switchCount != 0) {
            AgentFlags.primarySwitch = !flag;
        }
        return suffixedName;
    }

    public String getOperationName() {
        try {
            Object returnValue = ReflectionUtil.invokeNoArg(target, secondaryFieldName);
            // The raw return value is converted first and then normalized, so the operation name
            // matches the form that RequestDescriptor expects.
            return RequestDescriptor.normalize(valueConverter.convert(returnValue));
        } catch (ReflectionAccessException ex) {
            if (!ex.isIgnorable()) {
                log.warn(messages[3] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    /**
     * Any Throwable, errors included, is rethrown as UnsupportedOperationException, so callers
     * handle one exception type. resolveClassName already turns its own reflection failures into
     * an empty string.
     */
    public String getPortName() {
        String value = null;
        try {
            value = ObjectNameResolver.resolveClassName(target);
            return value;
        } catch (Throwable t) {
            throw new UnsupportedOperationException(t);
        }
    }


    /**
     * Always throws; callers must not rely on an address from this source.
     */
    public String getAddress() {
        throw new UnsupportedOperationException();
    }


    public String getNamespace() {
        String tertiaryName = "";
        try {
            Object returnValue = ReflectionUtil.invokeNoArg(target, tertiaryFieldName);
            // A non-String return would fail this cast; a null return is replaced by an empty
            // string below.
            tertiaryName = (String) returnValue;
            if (tertiaryName == null) {
                tertiaryName = "";
            }
        } catch (ReflectionAccessException ex) {
            if (!ex.isIgnorable()) {
                log.warn(messages[4] + ex.getMessage(), ex);
            }
        }
        return tertiaryName;
    }

    /**
     * Calls the method named by messages[1] on the target with fieldName as its one String
     * argument. On ReflectionAccessException it returns null, not the empty string the instance
     * getters use, so callers must check for null.
     */
    public static Object getReflectedField(Object target, String fieldName) {
        Object fieldValue;
        try {
            fieldValue = ReflectionUtil.invoke(target, messages[1],
                    ReflectionFlags.STRING_PARAM, new Object[]{fieldName});
        } catch (ReflectionAccessException ex) {
            if (!ex.isIgnorable()) {
                log.warn(messages[0], ex);
            }
            return null;
        }
        return fieldValue;
    }

    /**
     * Calls the method named by messages[6] with (fieldName, val). A failure is logged only if it
     * is not ignorable and is never reported back, so the caller cannot tell whether the write
     * happened.
     */
    public static void setReflectedField(Object target, String fieldName, Object val) {
        try {
            ReflectionUtil.invoke(target, messages[6],
                    ReflectionFlags.STRING_OBJECT_PARAMS, new Object[]{fieldName,
                            val});
        } catch (ReflectionAccessException ex) {
            if (!ex.isIgnorable()) {
                log.warn(messages[5], ex);
            }
        }
    }

    // A single-character constant gets an extra mask before the main XOR pass
    private static char[] unmask(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // Only one-character constants get this extra XOR before decode.
            chars[0] ^= 9;
        }
        return chars;
    }

    // Reverses the five-key XOR masking of the stored constants
    private static String decode(char[] chars) {
        // The key repeats every five positions; the same key pattern applied again would restore
        // the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
