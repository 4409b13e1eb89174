package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom exit calls of the instrumented methods, by the id the engine gives each method.
 */
public class ExitCallConfigRegistry {
    private static final Map<Integer, ExitCallConfig> configs = new ConcurrentHashMap<Integer, ExitCallConfig>();

    public static void register(int methodId, ExitCallConfig config) {
        configs.put(methodId, config);
    }

    public static ExitCallConfig getConfig(int methodId) {
        return configs.get(methodId);
    }
}
