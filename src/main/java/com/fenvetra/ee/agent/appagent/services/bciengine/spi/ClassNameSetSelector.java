package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Set;

/**
 * Selects the methods declared by the classes of the given names, internal or dotted.
 */
public class ClassNameSetSelector extends BaseInterceptor {
    private final Set<String> classNames;

    public ClassNameSetSelector(Set<String> classNames) {
        this.classNames = classNames;
    }

    public boolean isInstrumentable(MethodDescriptor method) {
        for (String name : classNames) {
            if (TypeNames.normalize(name).equals(TypeNames.normalize(method.getClassName()))) {
                return true;
            }
        }
        return false;
    }
}
