package com.fenvetra.ee.agent.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Cleans a map of property names and values as the controller sends them.
 */
public final class PropertyMaps {

    private PropertyMaps() {
    }

    /** Trims every name and value in place and drops the entries without a name. */
    public static void normalize(Map<String, String> props) {
        if (props == null) {
            return;
        }
        Map<String, String> clean = new HashMap<String, String>();
        for (Map.Entry<String, String> e : props.entrySet()) {
            String name = e.getKey() == null ? "" : e.getKey().trim();
            if (name.length() > 0) {
                clean.put(name, e.getValue() == null ? null : e.getValue().trim());
            }
        }
        props.clear();
        props.putAll(clean);
    }
}
