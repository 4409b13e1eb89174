package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.SchemeLabels;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;

import java.util.Map;

/**
 * Names a transaction from the segments of a request path, as the naming settings say: the
 * settings hold the segment count (a number) and the segment scheme (its label).
 */
public final class URISegmentNamer {

    private URISegmentNamer() {
    }

    public static String buildName(String path, Map<String, String> settings) {
        if (path == null) {
            return null;
        }
        int count = 0;
        URISegmentScheme scheme = URISegmentScheme.FIRST_N_SEGMENTS;
        for (String value : settings.values()) {
            try {
                count = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                scheme = value.isEmpty() ? scheme : SchemeLabels.fromLabel(value);
            }
        }
        StringBuilder name = new StringBuilder();
        int taken = 0;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (scheme == URISegmentScheme.FIRST_N_SEGMENTS && count > 0 && taken == count) {
                break;
            }
            name.append('/').append(segment);
            taken++;
        }
        return name.length() == 0 ? "/" : name.toString();
    }
}
