package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instrumented methods by site id, each with the bindings applied there; call listeners
 * register here too.
 */
public class InstrumentationSite {
    private final Map<Integer, ProbeSet> sites = new ConcurrentHashMap<Integer, ProbeSet>();
    private final BindingRegistry registry;

    public InstrumentationSite(BindingRegistry registry) {
        this.registry = registry;
    }

    public void record(int siteId, ProbeSet probes) {
        sites.put(siteId, probes);
    }

    /** The bindings at the site, or null for an unknown id. */
    public ProbeSet getProbeSet(int siteId) {
        return sites.get(siteId);
    }

    public ProbeSet getLocation(int siteId) {
        return getProbeSet(siteId);
    }

    public ProbeSet getSite(int siteId) {
        return getProbeSet(siteId);
    }

    public void addKey(CallKey key) {
        registry.addCallKey(key);
    }

    public void removeKey(CallKey key) {
        registry.removeCallKey(key);
    }
}
