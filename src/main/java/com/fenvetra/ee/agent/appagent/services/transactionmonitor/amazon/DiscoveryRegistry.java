package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backend discovery rules that the controller configured for the amazon exit points.
 */
final class DiscoveryRegistry {
    private static final DiscoveryRegistry INSTANCE = new DiscoveryRegistry();

    private volatile List<BackendDiscovery> discoveries = Collections.emptyList();
    private volatile boolean effectiveNow;

    static DiscoveryRegistry getInstance() {
        return INSTANCE;
    }

    /** Replaces the rules; waitUntilEffective tells whether the caller asked for them to apply at once. */
    void register(List<BackendDiscovery> newDiscoveries, boolean waitUntilEffective) {
        this.discoveries = Collections.unmodifiableList(new ArrayList<BackendDiscovery>(newDiscoveries));
        this.effectiveNow = waitUntilEffective;
    }

    List<BackendDiscovery> getDiscoveries() {
        return discoveries;
    }

    boolean isEffectiveNow() {
        return effectiveNow;
    }
}
