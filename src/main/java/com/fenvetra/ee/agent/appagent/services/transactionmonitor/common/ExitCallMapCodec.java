package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes and reads the caller map of a correlation header: for hops of the exit-point chain (by
 * their 1-based position) the correlation id of the call that made them, as
 * {@code position:id,position:id}.
 */
public final class ExitCallMapCodec {

    private ExitCallMapCodec() {
    }

    /** The map, with the correlation id of the hop at {@code position} added when given. */
    public static String encode(Map<Integer, String> resolutions, int position, String correlationId) {
        StringBuilder out = new StringBuilder();
        if (resolutions != null) {
            for (Map.Entry<Integer, String> entry : resolutions.entrySet()) {
                append(out, entry.getKey(), entry.getValue());
            }
        }
        if (correlationId != null) {
            append(out, position, correlationId);
        }
        return out.toString();
    }

    public static Map<Integer, String> decode(String value) {
        Map<Integer, String> map = new HashMap<Integer, String>();
        if (value == null || value.length() == 0) {
            return map;
        }
        for (String pair : value.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                try {
                    map.put(Integer.valueOf(pair.substring(0, colon)), pair.substring(colon + 1));
                } catch (NumberFormatException e) {
                    // not a hop position: skipped
                }
            }
        }
        return map;
    }

    private static void append(StringBuilder out, Integer position, String id) {
        if (out.length() > 0) {
            out.append(',');
        }
        out.append(position).append(':').append(id);
    }
}
