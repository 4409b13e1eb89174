package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The correlation ids of custom activities by their resolved key: the side that hands an activity on and the
 * side that picks it up look up the same key and get the same id.
 */
public class CorrelationCache extends CorrelationLookup {

    public Long get(String key) {
        return lookup(key);
    }
}
