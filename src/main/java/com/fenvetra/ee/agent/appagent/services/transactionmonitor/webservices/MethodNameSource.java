/*
 * Supplies names for a call described by a target object and a reflected Java method. The service
 * name comes from a value lookup on the target followed by a field read. The endpoint name comes
 * from a lookup on the method, with the Java method's own name as backup, and the operation name
 * is a fixed string. Lookup failures are logged as warnings unless suppressed; namespace, port
 * name and address are unsupported and throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;

public class MethodNameSource implements ReflectiveNameSource {

    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final String[] strings = new String[]{
            decode(toChars("")), // 0
            decode(toChars("")), // 1
            decode(toChars("")), // 2
            decode(toChars("")), // 3
            decode(toChars("")), // 4
            decode(toChars("")), // 5
            decode(toChars("")), // 6
    };
    private final Object target;
    private final java.lang.reflect.Method method;

    public MethodNameSource(final Object target, final Object method) {
        // The cast fails with ClassCastException if anything other than a java.lang.reflect.Method
        // is passed.
        this.method = (java.lang.reflect.Method) method;
        this.target = target;
    }

    public String getServiceName() {
        try {
            // Reads the value named strings[1] from the target, then field strings[2] from that
            // result, and converts it to a local name.
            return ObjectStringConverter.toLocalName(
                    ReflectionUtil.getField(
                            ReflectionUtil.getValue(target, strings[1]), strings[2]));
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[0], ex);
            }
        }

        return "";
    }

    public String getEndpointName() {
        String name = "";
        try {
            // If this read throws, name keeps its empty default, and the emptiness check below
            // then applies.
            name = (String) ReflectionUtil.getValue(
                    method,
                    strings[6],
                    strings[5]);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[4], ex);
            }
        }

        // Falls back to the reflected method's own name when the lookup yields nothing.
        if (StringUtils.isEmpty(name)) {
            name = method.getName();
        }

        return name;
    }

    public String getOperationName() {
        // Returns the same constant for every instance, whatever the target and method are.
        return strings[3];
    }

    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    public String getPortName() {
        throw new UnsupportedOperationException();
    }

    public String getAddress() {
        throw new UnsupportedOperationException();
    }

    private static char[] toChars(final String str) {
        final char[] buf = str.toCharArray();
        // Toggles only a single-character input, before decode applies its own index-0 key of 3.
        if (buf.length == 1) {
            buf[0] ^= 0x2f;
        }
        return buf;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final char[] buf) {
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // Keys repeat every five characters, so indices 1 and 6 both use 40.
            switch (i % 5) {
                case 0: {
                    key = 3;
                    break;
                }
                case 1: {
                    key = 40;
                    break;
                }
                case 2: {
                    key = 26;
                    break;
                }
                case 3: {
                    key = 34;
                    break;
                }
                default: {
                    key = 47;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
