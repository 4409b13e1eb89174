/*
 * Reads service, operation and endpoint names straight from fields of the wrapped web-service
 * object via ReflectionUtil. Service and operation values pass through
 * ObjectStringConverter.toLocalName, while the endpoint value must already be a String. A failed
 * read is logged as a warning unless suppressed and returns an empty string. Namespace, port name
 * and address always return null instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class WebServiceNameSource implements ReflectiveNameSource {

    public static final Logger logger = Logger.getLogger(decode(toChars("")));
    public static final String auxiliaryField = decode(toChars(""));
    public static final String serviceNameField = decode(toChars(""));
    public static final String operationNameField = decode(toChars(""));
    public static final String endpointNameField = decode(toChars(""));
    private static final String[] strings = new String[]{
            decode(toChars("")), // 0
            decode(toChars("")), // 1
    };

    /**
     * Stored as given, with no null check.
     */
    private Object target;

    public WebServiceNameSource(final Object webService) {
        target = webService;
    }

    public String getServiceName() {
        try {
            // Whatever object the field holds is converted to a name by toLocalName.
            return ObjectStringConverter.toLocalName(ReflectionUtil.getField(target, serviceNameField));
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[1] + ex.getMessage(), ex);
            }
            // An empty string, not null, marks a failed read here; the three getters below always
            // return null.
            return "";
        }
    }

    public String getOperationName() {
        try {
            return ObjectStringConverter.toLocalName(ReflectionUtil.getField(target, operationNameField));
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[0] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getEndpointName() {
        try {
            // The field value must be a String, or ClassCastException escapes, since only
            // ReflectionException2 is caught.
            return (String) ReflectionUtil.getField(target, endpointNameField);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[0] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getNamespace() {
        // Returns null for every instance, because this source holds no namespace, port or address
        // data.
        return null;
    }

    public String getPortName() {
        return null;
    }

    public String getAddress() {
        return null;
    }

    private static char[] toChars(final String str) {
        final char[] buf = str.toCharArray();
        // Toggles only a single-character input, before decode applies its own index-0 key.
        if (buf.length == 1) {
            buf[0] ^= 0xf;
        }
        return buf;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final char[] buf) {
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // Keys repeat every five characters, so indices 2 and 7 both use 125.
            switch (i % 5) {
                case 0: {
                    key = 116;
                    break;
                }
                case 1: {
                    key = 121;
                    break;
                }
                case 2: {
                    key = 125;
                    break;
                }
                case 3: {
                    key = 40;
                    break;
                }
                default: {
                    key = 15;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
