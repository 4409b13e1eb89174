package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom correlation rules of the instrumented methods, by the id the engine gives each method.
 */
public class InterceptorConfigRegistry {
    private static final Map<Integer, ExitCallRule> rules = new ConcurrentHashMap<Integer, ExitCallRule>();

    public static void register(int methodId, ExitCallRule rule) {
        rules.put(methodId, rule);
    }

    public static ExitCallRule getRule(int methodId) {
        return rules.get(methodId);
    }
}
