package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.objectweb.asm.Type;

/**
 * Selects the methods that take an argument of the given type, internal (a/b/C) or dotted.
 */
public class ArgumentTypeSelector extends ArgumentSelector {
    private final String typeName;

    public ArgumentTypeSelector(String typeName) {
        this.typeName = TypeNames.normalize(typeName);
    }

    public boolean matches(MethodDescriptor method) {
        for (Type argument : Type.getArgumentTypes(method.getDescriptor())) {
            if (typeName.equals(argument.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
