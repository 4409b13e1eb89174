/*
 * Selects methods by testing one string, the method name with its descriptor appended, against the
 * StringMatch condition given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects the methods whose name followed by their descriptor meets the condition.
 */
public class StringMatchRule extends MethodSelector {
    private final StringMatch signatureMatch;

    public StringMatchRule(StringMatch signatureMatch) {
        this.signatureMatch = signatureMatch;
    }

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        MethodDescriptor method = callInfo.getMethod();
        // Name and descriptor are joined with no separator, so a method run with descriptor (I)V
        // is tested as run(I)V.
        return signatureMatch.matchString(method.getMethodName() + method.getDescriptor());
    }
}
