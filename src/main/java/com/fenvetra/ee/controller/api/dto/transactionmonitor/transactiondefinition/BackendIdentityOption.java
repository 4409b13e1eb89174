/*
 * Names one identity property of a backend, with an enabled flag and two arrays of naming actions
 * and naming options; only the name comes from the constructor.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/** A property that identifies a backend, and how its value is turned into the backend's name. */
public class BackendIdentityOption {
    private final String name;
    private boolean enabled = true;
    /**
     * Both arrays start as the shared empty array, so the getters return no pairs instead of null.
     */
    private NameValuePair[] namingActions = NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
    private NameValuePair[] namingOptions = NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;

    public BackendIdentityOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public NameValuePair[] getNamingActions() {
        return namingActions;
    }

    public NameValuePair[] getNamingOptions() {
        return namingOptions;
    }
}
