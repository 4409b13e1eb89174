/*
 * Describes a cookie condition as a string match on the cookie name, another on its value, and a
 * ParameterMatchType; all three have getters only.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** A condition on an HTTP cookie. */
public class CookieMatchData {
    private ParameterMatchType matchType;
    private StringMatch name;
    private StringMatch value;

    public ParameterMatchType getMatchType() {
        return matchType;
    }

    public StringMatch getName() {
        return name;
    }

    public StringMatch getValue() {
        return value;
    }
}
