/*
 * Reads service, operation, endpoint and address names for a web-service endpoint by walking named
 * fields through ReflectionUtil. The constructor takes one object out of the given endpoint in two
 * field hops and keeps it, and each getter then starts from that stored object. Service and
 * operation names come from splitting one string at a separator, so they share a field path. Each
 * reflection failure is logged as a warning unless marked suppressed, and each getter then returns
 * an empty string; namespace and port name are not offered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class EndpointNameSource implements ReflectiveNameSource {

    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    public static final String firstField = decode(toChars(""));
    public static final String secondField = decode(toChars(""));
    public static final String thirdField = decode(toChars(""));
    public static final String nameField = decode(toChars(""));
    public static final String separatorField = decode(toChars(""));
    public static final String fourthField = decode(toChars(""));
    public static final String fifthField = decode(toChars(""));
    private static final String[] strings = new String[]{
            decode(toChars("")), // 0
            decode(toChars("")), // 1
            decode(toChars("")), // 2
            decode(toChars("")), // 3
            decode(toChars("")), // 4
    };

    /**
     * Stays null if the constructor's field lookup fails.
     */
    private Object endpoint;
    private Object holder;

    public EndpointNameSource(final Object endpoint) {
        try {
            // Reads secondField from the argument, then firstField from that result; the inner
            // read has to succeed before the outer one can run.
            this.endpoint = ReflectionUtil.getField(
                    ReflectionUtil.getField(endpoint, secondField),
                    firstField);
        } catch (ReflectionException2 ex) {
            // A suppressed exception is dropped without logging, and the endpoint field stays
            // null.
            if (!ex.isSuppressed()) {
                logger.warn(strings[4] + ex.getMessage(), ex);
            }
        }
    }

    public String getServiceName() {
        try {
            // This is the same two-hop read as in getOperationName, so the service and operation
            // names are two halves of one string.
            final String str =
                    (String) ReflectionUtil.getField(
                            ReflectionUtil.getField(endpoint, fourthField),
                            separatorField);
            // Keeps the text before the first separator. A null string raises
            // NullPointerException, and a missing separator makes indexOf return -1 and substring
            // throw; this catch handles neither.
            return str.substring(0, str.indexOf(""));
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[3] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    public String getOperationName() {
        try {
            final String str =
                    (String) ReflectionUtil.getField(
                            ReflectionUtil.getField(endpoint, fourthField),
                            separatorField);
            // Keeps the text after the first separator. If the separator is absent, indexOf gives
            // -1 and the start becomes 0, so the whole string is returned.
            return str.substring(str.indexOf("") + 1, str.length());
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[0] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    public String getEndpointName() {
        try {
            // Reads fifthField, then thirdField from that result; a value that is not a String
            // fails the cast with ClassCastException, which is not caught here.
            return (String) ReflectionUtil.getField(
                    ReflectionUtil.getField(endpoint, fifthField),
                    thirdField);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[2] + ex.getMessage(), ex);
            }
        }
        return "";
    }

    /**
     * Not supported by this source; callers must not ask it for a namespace or port name.
     */
    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    public String getPortName() {
        throw new UnsupportedOperationException();
    }

    public String getAddress() {
        // Keeps this default when the read fails, so a failure returns an empty string, while a
        // null field value is returned as null.
        String address = "";
        try {
            address = (String) ReflectionUtil.getField(endpoint, nameField);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[1] + ex.getMessage(), ex);
            }
        }
        return address;
    }

    private static char[] toChars(final String str) {
        final char[] buf = str.toCharArray();
        if (buf.length == 1) {
            // Only one-character inputs are toggled here, so they get two XOR masks in total: this
            // one and decode's index-0 key.
            buf[0] ^= 0xb;
        }
        return buf;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final char[] buf) {
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // Position picks the key: index 0 uses 81, and index 5 uses it again because 5 % 5 =
            // 0.
            switch (i % 5) {
                case 0: {
                    key = 81;
                    break;
                }
                case 1: {
                    key = 90;
                    break;
                }
                case 2: {
                    key = 63;
                    break;
                }
                case 3: {
                    key = 57;
                    break;
                }
                default: {
                    key = 11;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
