package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects a method whatever its arguments.
 */
public class AllInstancesSelector extends ArgumentSelector {

    public boolean matches(MethodDescriptor method) {
        return true;
    }
}
