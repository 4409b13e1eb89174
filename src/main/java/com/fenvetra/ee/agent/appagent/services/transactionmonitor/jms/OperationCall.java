package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The packages whose read-only JMS messages the agent may rewrite to carry its correlation properties.
 */
public final class OperationCall {
    private static final Set<String> tracedPackages = ConcurrentHashMap.newKeySet();

    private OperationCall() {
    }

    public static Set<String> getTracedPackages() {
        return tracedPackages;
    }
}
