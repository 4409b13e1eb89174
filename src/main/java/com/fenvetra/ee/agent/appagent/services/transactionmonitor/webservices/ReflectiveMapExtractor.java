/*
 * Walks a chain of three fields by reflection, from a transport provider to a configuration
 * object, and returns one of that object's fields as a string map. It returns null when any link
 * in the chain is null or when the value is not a Map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ReflectiveMapExtractor {
    public static Map<String, String> extractMap(Object transportProvider, Logger logger) throws ReflectionException2 {
        if (transportProvider != null) {
            Object xnioProvider = ReflectionUtil.getFieldValue(transportProvider, strings[2]);
            if (xnioProvider != null) {
                Object config = ReflectionUtil.getFieldValue(xnioProvider, strings[5]);
                if (config != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[0]);
                    }
                    Object content = ReflectionUtil.getFieldValue(config, strings[3]);
                    try {
                        // Generic types are erased, so this cast checks only for Map and not the
                        // entry types. A null value passes the cast and is returned as null.
                        return (Map<String, String>) content;
                    } catch (ClassCastException ex) {
                        // Reached when the value is not a Map: the class name is logged at info
                        // level and the method falls through to return null.
                        logger.info(strings[4] + content.getClass().getName() + strings[1]);
                    }
                }
            }
        }

        return null;
    }

    // XOR-decodes an embedded string constant.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Uses the same cyclic XOR scheme, keyed 13, 116, 101, 108, 8 by index modulo 5, and
            // interns the result.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 13 : (i % 5 == 1 ? 116 : (i % 5 == 2 ? 101 : (i % 5 == 3 ? 108 : 8)))));
        }
        return new String(chars).intern();
    }

    static {
        strings = new String[]{
                /* 0 */ decode(""),
                /* 1 */ decode(""),
                /* 2 */ decode(""),
                /* 3 */ decode(""),
                /* 4 */ decode(""),
                /* 5 */ decode("")};
    }

    private static final String[] strings;
}
