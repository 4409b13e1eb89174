package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * The labels under which the URI segment schemes appear in the agent's properties: the scheme's
 * name in lower case, with '-' between its words.
 */
public final class SchemeLabels {

    private SchemeLabels() {
    }

    public static String toLabel(URISegmentScheme scheme) {
        return scheme.name().toLowerCase().replace('_', '-');
    }

    /** The scheme of the label (case and '-' or '_' aside); the first segments where the label names none. */
    public static URISegmentScheme fromLabel(String label) {
        if (label != null) {
            for (URISegmentScheme scheme : URISegmentScheme.values()) {
                if (scheme.name().equalsIgnoreCase(label.trim().replace('-', '_'))) {
                    return scheme;
                }
            }
        }
        return URISegmentScheme.FIRST_N_SEGMENTS;
    }
}
