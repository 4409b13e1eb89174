/*
 * Reads service, operation and endpoint names from a wrapped object by walking chains of fields
 * through ReflectionUtil. The last value is reduced to a local name with ObjectStringConverter.
 * All three getters share the first hop through clientField and end with addressProperty, and
 * differ only in the hops between. A reflection failure is logged as a warning unless suppressed,
 * and the getter returns an empty string instead of throwing. The other interface methods throw
 * UnsupportedOperationException, so callers can rely only on these three names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WsdlReflectionAccessor
implements ReflectiveNameSource {
    private static final Logger log;
    private static final Class[] singleStringArgTypes;
    private static final Class[] twoStringArgTypes;
    /**
     * Every getter starts its field walk from this object. Only the constructor assigns it.
     */
    private Object target;
    public static final String policyKey;
    public static final String bindingKey;
    public static final String clientField;
    public static final String endpointField;
    public static final String portField;
    public static final String wsdlKey;
    public static final String serviceField;
    public static final String addressProperty;
    /**
     * These are the warning prefixes: index 0 for endpoint lookups, 1 for service lookups and 2
     * for operation lookups.
     */
    private static final String[] messages;

    static {
        String[] strings = new String[3];
        wsdlKey = unmask(toMaskedChars(""));
        policyKey = unmask(toMaskedChars(""));
        clientField = unmask(toMaskedChars(""));
        endpointField = unmask(toMaskedChars(""));
        serviceField = unmask(toMaskedChars(""));
        portField = unmask(toMaskedChars(""));
        bindingKey = unmask(toMaskedChars(""));
        addressProperty = unmask(toMaskedChars(""));
        strings[0] = unmask(toMaskedChars(""));
        strings[1] = unmask(toMaskedChars(""));
        strings[2] = unmask(toMaskedChars(""));
        messages = strings;
        log = Logger.getLogger(unmask(toMaskedChars("")));
        singleStringArgTypes = new Class[]{String.class};
        twoStringArgTypes = new Class[]{String.class, String.class};
    }

    public WsdlReflectionAccessor(Object target) {
        this.target = target;
    }

    @Override
    public String getServiceName() {
        try {
            // The path goes from target through clientField, portField and serviceField to
            // addressProperty, one hop longer than in getOperationName.
            return ObjectStringConverter.toLocalName(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(target,
                    clientField), portField), serviceField), addressProperty));
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.warn(messages[1] + e.getMessage(), e);
            }
            // Falls back to an empty string instead of null, so callers get a String on any
            // reflection failure.
            return "";
        }
    }

    @Override
    public String getOperationName() {
        try {
            // The path goes through clientField, then portField, then addressProperty on the
            // port-level object.
            return ObjectStringConverter.toLocalName(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(target,
                    clientField), portField), addressProperty));
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.warn(messages[2] + e.getMessage(), e);
            }
            return "";
        }
    }

    @Override
    public String getEndpointName() {
        try {
            // This has the same shape as getOperationName but goes through endpointField instead
            // of portField.
            return ObjectStringConverter.toLocalName(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(target,
                    clientField), endpointField), addressProperty));
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.warn(messages[0] + e.getMessage(), e);
            }
            return "";
        }
    }

    @Override
    public String getPortName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    public String getPolicy() {
        throw new UnsupportedOperationException();
    }

    public void setSource(String string) {
        throw new UnsupportedOperationException();
    }

    public String getWsdl() {
        throw new UnsupportedOperationException();
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // One-character constants get an extra XOR with 0x14 before unmask runs.
            chars[0] ^= 0x14;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String unmask(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        // The keys cycle by index modulo 5, so position 6 reuses the key of position 1. The array
        // is changed in place and the result is interned.
        for (int i = 0; (length = length) > i; i++) {
            char[] target = buffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 20;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        return new String(buffer).intern();
    }
}
