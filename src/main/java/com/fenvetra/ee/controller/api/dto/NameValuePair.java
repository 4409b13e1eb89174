/*
 * Holds a string name and value, and converts between maps and pair arrays in both directions.
 * Pairs compare and hash null-safely by both fields.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** A name and its value, as the controller exchanges properties. */
public class NameValuePair implements java.io.Serializable {
    /**
     * Returned for null or empty input; one shared instance serves because a zero-length array has
     * no elements to change.
     */
    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[0];

    private String name;
    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public static NameValuePair[] convertMap(Map<?, ?> map) {
        if (map == null || map.isEmpty()) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        NameValuePair[] pairs = new NameValuePair[map.size()];
        int i = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys go through String.valueOf, so a null key becomes the text "null", while a null
            // value stays null; order follows the map's own iteration.
            pairs[i++] = new NameValuePair(String.valueOf(entry.getKey()),
                    entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return pairs;
    }

    /** The pairs of the map, sorted by name. */
    public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<?, ?> map) {
        if (map == null) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        // Keys are turned into strings before sorting, so numbers sort as text, with 10 before 9.
        // Integer 1 and String "1" collapse into one entry, and the later value wins.
        Map<String, Object> sorted = new TreeMap<String, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return convertMap(sorted);
    }

    public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] pairs) {
        Map<String, String> map = new HashMap<String, String>();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                // A repeated name keeps only its last value, and a null element throws
                // NullPointerException.
                map.put(pair.getName(), pair.getValue());
            }
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair other = (NameValuePair) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
