package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptor bindings in force, and the call listeners by key; the engine's transformer
 * applies the bindings and tells the listeners of the classes their sites select.
 */
public class BindingRegistry {
    private final List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
    private final CopyOnWriteArrayList<CallKey> callKeys = new CopyOnWriteArrayList<CallKey>();

    public synchronized void register(InterceptorBinding binding) {
        if (!bindings.contains(binding)) {
            bindings.add(binding);
        }
    }

    public void add(InterceptorBinding binding) {
        register(binding);
    }

    public void addBinding(InterceptorBinding binding) {
        register(binding);
    }

    public void registerBinding(InterceptorBinding binding) {
        register(binding);
    }

    public synchronized void addBindings(Collection<InterceptorBinding> added) {
        for (InterceptorBinding binding : added) {
            register(binding);
        }
    }

    public synchronized void removeBindings(Collection<InterceptorBinding> removed) {
        bindings.removeAll(removed);
    }

    public synchronized void unregister(InterceptorBinding binding) {
        bindings.remove(binding);
    }

    /** A copy of the bindings in force. */
    public synchronized Collection<InterceptorBinding> getAll() {
        return new ArrayList<InterceptorBinding>(bindings);
    }

    public void addCallKey(CallKey key) {
        callKeys.addIfAbsent(key);
    }

    public void removeCallKey(CallKey key) {
        callKeys.remove(key);
    }

    public List<CallKey> getCallKeys() {
        return callKeys;
    }
}
