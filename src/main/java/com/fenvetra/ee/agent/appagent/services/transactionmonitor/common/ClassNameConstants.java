package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsReflectionUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key/value pairs of a correlation header: parsed from the header that a call brings in,
 * or filled in and written out as the header of an outgoing call. Pairs are written
 * {@code key=value} and joined by {@code &}; the order of the keys is kept.
 */
public class ClassNameConstants {

    /** The key under which a server request carries the correlation header: the name the JMS exit writes it under. */
    public static final String LOOKUP_CLASS_NAME = JmsReflectionUtil.getCorrelationPropertyName();
    /** The arguments of a request's header getter that read the correlation header. */
    public static final Object[] CORRELATION_HEADER_ARGS = {LOOKUP_CLASS_NAME};
    private static final char PAIR_SEPARATOR = '&';
    private static final char VALUE_SEPARATOR = '=';

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public ClassNameConstants() {
    }

    public ClassNameConstants(CharSequence header) {
        if (header == null) {
            return;
        }
        String text = header.toString();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(PAIR_SEPARATOR, start);
            if (end < 0) {
                end = text.length();
            }
            int eq = text.indexOf(VALUE_SEPARATOR, start);
            if (eq > start && eq < end) {
                values.put(text.substring(start, eq), text.substring(eq + 1, end));
            }
            start = end + 1;
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getProperty(String key) {
        return get(key);
    }

    public String getValue(String key) {
        return get(key);
    }

    /**
     * Sets a pair; a null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>(values);
    }

    public String toHeader() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(PAIR_SEPARATOR);
            }
            sb.append(e.getKey()).append(VALUE_SEPARATOR).append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toHeader();
    }
}
