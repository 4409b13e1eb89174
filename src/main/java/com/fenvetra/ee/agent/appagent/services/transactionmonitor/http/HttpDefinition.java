/*
 * Holds a named set of string conditions, one each for host, port, URI and query, filled in
 * through setters after construction. The matches method tests a call's identity against all of
 * them together, and toString gives the name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * An HTTP backend named in the transaction definitions: the calls whose host, port, URI and query
 * meet its conditions (each condition left out matches any value).
 */
public class HttpDefinition {
    private final String name;
    private boolean optional;
    private StringMatch uriMatch;
    private StringMatch hostMatch;
    private StringMatch portMatch;
    private StringMatch parametersMatch;

    public HttpDefinition(String name) {
        this.name = name;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setUriMatch(StringMatch uriMatch) {
        this.uriMatch = uriMatch;
    }

    public void setHostMatch(StringMatch hostMatch) {
        this.hostMatch = hostMatch;
    }

    public void setPortMatch(StringMatch portMatch) {
        this.portMatch = portMatch;
    }

    public void setParametersMatch(StringMatch parametersMatch) {
        this.parametersMatch = parametersMatch;
    }

    /**
     * Each part is tested with the helper below, host first, and && stops at the first condition
     * that fails. So a definition with only a host condition set matches every call to that host,
     * whatever its port, path or query.
     */
    public boolean matches(HttpIdentity identity) {
        return matches(hostMatch, identity.getHost()) && matches(portMatch, identity.getPort())
                && matches(uriMatch, identity.getTargetString()) && matches(parametersMatch, identity.getQuery());
    }

    private static boolean matches(StringMatch condition, String value) {
        // A null condition means the setter was never called for that part, and it then accepts
        // any value, including a null one.
        return condition == null || condition.matchString(value);
    }

    public String toString() {
        return name;
    }
}
