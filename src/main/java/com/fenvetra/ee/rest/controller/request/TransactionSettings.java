package com.fenvetra.ee.rest.controller.request;

import java.util.Collections;
import java.util.Map;

/**
 * The transaction monitor's settings of a config poll's answer, each a value by its name.
 */
public class TransactionSettings {
    private final Map<String, String> values;

    public TransactionSettings(Map<String, String> values) {
        this.values = values == null ? Collections.<String, String>emptyMap() : values;
    }

    /** @return the value of that setting, or null when the answer carries none */
    public String get(String name) {
        return values.get(name);
    }
}
