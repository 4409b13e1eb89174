/*
 * Maps each counter type to a descriptor holding its display name. CounterMetricKey uses that name
 * as the label when a key has no qualifier. The static block builds the six texts first and fills
 * the map afterwards, because each descriptor is made from one of them. getTypeName reads the map
 * directly: a type with no entry, or null, makes get return null, and the field access then throws
 * NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.HashMap;
import java.util.Map;

public class CounterTypeNames {

    /**
     * Filled only in the static initializer and read afterwards by getTypeName alone.
     */
    private static final Map<InfoPointPerformanceCounterType, CounterDescriptor> descriptorsByType;
    private static final String[] strings;

    static {
        String[] decoded = new String[6];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        // Assigned before the map is filled, since the put calls below read from this array.
        strings = decoded;
        descriptorsByType = new HashMap<InfoPointPerformanceCounterType, CounterDescriptor>();
        // The array indexes do not follow the order of the types; each type's text is exactly the
        // index named on its line.
        descriptorsByType.put(InfoPointPerformanceCounterType.CALLS_PER_MIN, new CounterDescriptor(strings[2]));
        descriptorsByType.put(InfoPointPerformanceCounterType.NUMBER_OF_CALLS, new CounterDescriptor(strings[1]));
        descriptorsByType.put(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, new CounterDescriptor(strings[4]));
        descriptorsByType.put(InfoPointPerformanceCounterType.ERRORS_PER_MIN, new CounterDescriptor(strings[5]));
        descriptorsByType.put(InfoPointPerformanceCounterType.NUMBER_OF_ERRORS, new CounterDescriptor(strings[0]));
        descriptorsByType.put(InfoPointPerformanceCounterType.AVERAGE_CPU_USED, new CounterDescriptor(strings[3]));
    }

    static String getTypeName(InfoPointPerformanceCounterType type) {
        return descriptorsByType.get(type).typeName;
    }

    // Xors each character with a key chosen by its position modulo 5.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The keys differ from those in CounterMetricKey, and no extra single-character step
            // is applied here.
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
