package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers the request path of each WebSocket endpoint and session, while transaction monitoring is enabled.
 */
public final class TransactionPathRecorder {
    private static final Map<Object, String> endpointPaths = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    private static final Map<Object, String> sessionPaths = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    private TransactionPathRecorder() {
    }

    public static void setPath(Object endpoint, String path) {
        endpointPaths.put(endpoint, path);
    }

    public static void setSessionPath(Object session, String path) {
        if (session != null) {
            sessionPaths.put(session, path);
        }
    }

    /** @return the path recorded for the session or endpoint, or null */
    public static String getPath(Object sessionOrEndpoint) {
        String path = sessionPaths.get(sessionOrEndpoint);
        return path != null ? path : endpointPaths.get(sessionOrEndpoint);
    }

    public static void clear() {
        endpointPaths.clear();
        sessionPaths.clear();
    }
}
