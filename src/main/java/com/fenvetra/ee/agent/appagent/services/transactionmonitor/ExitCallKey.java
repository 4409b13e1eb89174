package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A rule of the backend identity: which of a backend's properties name it, and how.
 */
public interface ExitCallKey {

    public NameValuePair[] getNamingActions();

    public NameValuePair[] getNamingOptions();

    public boolean isEnabled();

    /** The name of the identity option: the backend property that this rule names. */
    public String getName();

    default String getIdentityName() {
        return getName();
    }

    default String getKey() {
        return getName();
    }

    /** Whether the property's value is part of the backend's name. */
    default boolean isDisplayable() {
        return isEnabled();
    }

    /** Turns the property's runtime value into its part of the backend's name. */
    default String format(String value) {
        return value;
    }

    /** Put before this part of the name when other parts come first. */
    default String getSeparator() {
        return "";
    }

    default NameValuePair[] getParameters() {
        return getNamingActions();
    }

    default List<NameValuePair> getParameterList() {
        NameValuePair[] parameters = getParameters();
        return parameters == null ? Collections.<NameValuePair>emptyList() : Arrays.asList(parameters);
    }
}
