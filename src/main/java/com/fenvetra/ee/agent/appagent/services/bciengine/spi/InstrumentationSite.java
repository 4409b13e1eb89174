package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instrumented methods by site id, each with the bindings applied there; call listeners,
 * and the bindings and class rules of early start-up, register here too.
 */
public class InstrumentationSite {
    private final Map<Integer, ProbeSet> sites = new ConcurrentHashMap<Integer, ProbeSet>();
    private final BindingRegistry registry;
    private final ClassMatchRegistry classMatchRegistry;

    public InstrumentationSite(BindingRegistry registry, ClassMatchRegistry classMatchRegistry) {
        this.registry = registry;
        this.classMatchRegistry = classMatchRegistry;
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

    /** Puts the binding in force for the classes that load from now on. */
    public void addInterceptorBinding(InterceptorBinding binding) {
        registry.register(binding);
    }

    public void addClassMatcher(InterceptorRule rule) {
        classMatchRegistry.register(rule);
    }

    public void addKey(CallKey key) {
        registry.addCallKey(key);
    }

    public void removeKey(CallKey key) {
        registry.removeCallKey(key);
    }
}
