package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * The URI suffix scheme that a rule property names.
 */
public final class NamingSchemeResolver {

    private NamingSchemeResolver() {
    }

    /** The scheme of the name (case and '-' or '_' aside), or null when the name is none. */
    public static URISuffixScheme resolve(String name) {
        if (name != null) {
            String key = name.replace('-', '_');
            for (URISuffixScheme scheme : URISuffixScheme.values()) {
                if (scheme.name().equalsIgnoreCase(key)) {
                    return scheme;
                }
            }
        }
        return null;
    }
}
