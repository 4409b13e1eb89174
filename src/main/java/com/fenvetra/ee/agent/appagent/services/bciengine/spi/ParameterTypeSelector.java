package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import org.objectweb.asm.Type;

/**
 * Selects the methods that take an argument whose type, by its dotted name, meets the condition.
 */
public class ParameterTypeSelector extends ArgumentSelector {
    private final StringMatch typeMatch;

    public ParameterTypeSelector(StringMatch typeMatch) {
        this.typeMatch = typeMatch;
    }

    public boolean matches(MethodDescriptor method) {
        for (Type type : Type.getArgumentTypes(method.getDescriptor())) {
            if (typeMatch.matchString(type.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
