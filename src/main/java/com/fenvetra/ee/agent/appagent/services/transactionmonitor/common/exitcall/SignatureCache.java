package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime signatures (identity values) that exit-call handlers worked out, kept by the handler's
 * cache key so that a handler made again for the same exit point reuses them.
 */
public class SignatureCache {

    private final Map<String, String[]> entries = new ConcurrentHashMap<String, String[]>();

    public Map<String, String[]> getEntries() {
        return entries;
    }
}
