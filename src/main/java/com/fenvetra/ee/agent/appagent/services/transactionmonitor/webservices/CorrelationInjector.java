package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.util.Map;

/**
 * Puts the correlation header into the value that a custom ESB interceptor gathered from the
 * outgoing call: a map of the message's headers or properties.
 */
final class CorrelationInjector {

    private CorrelationInjector() {
    }

    @SuppressWarnings("unchecked")
    static void inject(Object target, String name, String value) {
        if (target instanceof Map) {
            ((Map<String, Object>) target).put(name, value);
        }
    }
}
