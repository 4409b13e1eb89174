/*
 * Asks each rule in array order and stops at the first one that accepts the method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects a method when any of its rules does.
 */
public class RuleSet extends BaseInterceptor {
    private final BaseInterceptor[] rules;

    public RuleSet(BaseInterceptor[] rules) {
        this.rules = rules;
    }

    public boolean isInstrumentable(MethodDescriptor method) {
        // An empty array accepts no method.
        for (BaseInterceptor rule : rules) {
            if (rule.isInstrumentable(method)) {
                return true;
            }
        }
        return false;
    }
}
