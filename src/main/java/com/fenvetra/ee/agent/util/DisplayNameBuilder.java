package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPoint;

import java.util.Map;
import java.util.TreeMap;

/**
 * The display name of a custom exit call: the name of its definition, followed by the values of
 * its identifying properties in the order of their names.
 */
public final class DisplayNameBuilder {

    private DisplayNameBuilder() {
    }

    public static String build(Map<String, String> identifyingProperties, CustomExitPoint exitPoint) {
        StringBuilder sb = new StringBuilder();
        if (exitPoint.getDefinition() != null) {
            sb.append(exitPoint.getDefinition().getName());
        } else {
            sb.append(exitPoint.getIdentifier());
        }
        if (identifyingProperties != null) {
            for (String value : new TreeMap<String, String>(identifyingProperties).values()) {
                sb.append(" - ").append(value);
            }
        }
        return sb.toString();
    }
}
