/*
 * Reads address, endpoint and namespace text for a web-service call by following chains of
 * declared fields from a target object through reflection. getAddress and getEndpointName share
 * one chain and format its final value with RequestDescriptor.formatAddress, and the endpoint adds
 * a fixed suffix. getNamespace follows a second, longer chain that ends in the same last field
 * name. Each of these getters returns an empty string when reflection fails. The service, port and
 * operation getters of ReflectiveNameSource are not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceDataAccessor implements ReflectiveNameSource {
    /**
     * The object whose fields are read; it is set once in the constructor.
     */
    private Object target;

    public static final String chainFieldName;
    public static final String suffix;
    public static final String chainFieldOne;
    public static final String chainFieldTwo;
    public static final String valueFieldName;

    public WebServiceDataAccessor(Object target) {
        this.target = target;
    }

    public String getServiceName() {
        // Callers must not ask this accessor for service, port or operation names, because each
        // such call throws.
        throw new UnsupportedOperationException();
    }

    public String getPortName() {
        throw new UnsupportedOperationException();
    }

    public String getOperationName() {
        throw new UnsupportedOperationException();
    }

    public String getAddress() {
        try {
            // The intermediate object from the first field is then read for valueFieldName, the
            // same field name that ends the namespace chain.
            Object invoker = ReflectionUtil.getDeclaredFieldValue(target, chainFieldName);
            Object inetAddress = ReflectionUtil.getDeclaredFieldValue(invoker, valueFieldName);
            return RequestDescriptor.formatAddress(inetAddress);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[1] + ex.getMessage(), ex);
            }
        }

        return "";
    }

    public String getEndpointName() {
        try {
            Object invoker = ReflectionUtil.getDeclaredFieldValue(target, chainFieldName);
            Object inetAddress = ReflectionUtil.getDeclaredFieldValue(invoker, valueFieldName);
            // Gives the same value as getAddress with the suffix appended. On failure the whole
            // result is empty, not just the suffix.
            return RequestDescriptor.formatAddress(inetAddress) + suffix;
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[2], ex);
            }
        }

        return "";
    }

    public String getNamespace() {
        try {
            Object endpoint = ReflectionUtil.getDeclaredFieldValue(target, chainFieldOne);
            // Makes three reads: chainFieldOne from the target, chainFieldTwo from that object,
            // then valueFieldName, whose value is cast to String.
            return (String) ReflectionUtil.getDeclaredFieldValue(ReflectionUtil.getDeclaredFieldValue(endpoint, chainFieldTwo), valueFieldName);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[0] + ex.getMessage(), ex);
            }
        }

        return "";
    }

    private static final Logger logger;
    public static final String fallbackName;

    private static char[] toXorChars(String _str_) {
        char _chars_[] = _str_.toCharArray();
        if (_chars_.length == 1) {
            _chars_[0] ^= 0x28;
        }
        return _chars_;
    }

    private static String xorDecode(char _chars_[]) {
        int i = 0, len = 0;
        for (len = _chars_.length, i = 0; i < len; ++i) {
            // Keys cycle 89, 8, 45, 40, 40 by index modulo 5, and toXorChars first XORs a lone
            // character with 0x28.
            _chars_[i] = (char) (_chars_[i] ^ (i % 5 == 0 ? 89 : (i % 5 == 1 ? 8 : (i % 5 == 2 ? 45 : (i % 5 == 3 ? 40 : 40)))));
        }
        return new java.lang.String(_chars_).intern();
    }

    static {
        strings = new String[]{
                /* 0 */ xorDecode(toXorChars("")),
                /* 1 */ xorDecode(toXorChars("")),
                /* 2 */ xorDecode(toXorChars(""))};
        chainFieldName = xorDecode(toXorChars(""));
        suffix = xorDecode(toXorChars(""));
        chainFieldOne = xorDecode(toXorChars(""));
        chainFieldTwo = xorDecode(toXorChars(""));
        valueFieldName = xorDecode(toXorChars(""));
        fallbackName = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static final String[] strings;
}
