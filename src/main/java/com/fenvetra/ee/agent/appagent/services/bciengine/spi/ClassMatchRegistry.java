package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rules naming the classes of interest, which callers ask about before they add a rule of their own.
 */
public class ClassMatchRegistry {
    private final List<InterceptorRule> rules = new CopyOnWriteArrayList<InterceptorRule>();

    public void register(InterceptorRule rule) {
        rules.add(rule);
    }

    public void addRule(InterceptorRule rule) {
        register(rule);
    }

    /** The rules themselves; a rule added to the list is registered. */
    public List<InterceptorRule> getRules() {
        return rules;
    }

    /** Removes the rules that name the same class, or pattern, as the given one. */
    public void unregister(InterceptorRule rule) {
        for (InterceptorRule registered : rules) {
            if (registered == rule || (rule.getClassName() != null && rule.getClassName().equals(registered.getClassName()))) {
                rules.remove(registered);
            }
        }
    }

    public void removeMatchRules(Collection<? extends InterceptorRule> removed) {
        for (InterceptorRule rule : removed) {
            unregister(rule);
        }
    }

    /** Whether no rule names the class yet. */
    public boolean needsRule(String className) {
        String name = TypeNames.normalize(className);
        for (InterceptorRule rule : rules) {
            if (rule.matchesClassName(name)) {
                return false;
            }
        }
        return true;
    }
}
