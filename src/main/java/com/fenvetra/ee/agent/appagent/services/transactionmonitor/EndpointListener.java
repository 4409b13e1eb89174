package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Set;

/**
 * Hears of a key of the discovery registry whose values changed, with the key's values.
 */
public interface EndpointListener {

    void onChange(String registryKey, Set<String> value);
}
