package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The interceptor bindings in force; the engine's transformer applies these.
 */
public class BindingRegistry {
    private final List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();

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
}
