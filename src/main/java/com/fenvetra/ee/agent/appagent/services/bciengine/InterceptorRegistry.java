/*
 * Pairs a name with a set of bindings, and keeps the set reference as given rather than copying
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Set;

/**
 * A named set of bindings that a {@link MatchPointRegistrar} installs together.
 */
public class InterceptorRegistry {
    private final String name;
    private final Set<InterceptorBinding> bindings;

    public InterceptorRegistry(String name, Set<InterceptorBinding> bindings) {
        this.name = name;
        this.bindings = bindings;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored set itself, so changes made to it by whoever passed it in show in later
     * calls, such as each MatchPointRegistrar.register.
     */
    public Set<InterceptorBinding> getBindings() {
        return bindings;
    }
}
