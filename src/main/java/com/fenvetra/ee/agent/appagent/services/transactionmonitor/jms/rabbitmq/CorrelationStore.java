package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The correlation header of each RabbitMQ publish in flight, keyed by the object that the publish
 * was called with, from the client's entry until its return.
 */
class CorrelationStore {
    private static final Map<Object, String> HEADERS = Collections.synchronizedMap(new IdentityHashMap<Object, String>());

    void put(Object key, String correlationHeader) {
        if (key != null) {
            HEADERS.put(key, correlationHeader);
        }
    }

    String get(Object key) {
        return key == null ? null : HEADERS.get(key);
    }

    void remove(Object key) {
        if (key != null) {
            HEADERS.remove(key);
        }
    }

    /** Drops every header, when the exit point is reconfigured. */
    static void clear() {
        HEADERS.clear();
    }
}
