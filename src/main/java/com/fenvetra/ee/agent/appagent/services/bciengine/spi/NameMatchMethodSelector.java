/*
 * Tests only the method's own name against the condition, ignoring its class, so all overloads of
 * one name get the same answer.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects the methods whose name meets the condition.
 */
public class NameMatchMethodSelector extends MethodSelector {
    private final StringMatch nameMatch;

    public NameMatchMethodSelector(StringMatch nameMatch) {
        this.nameMatch = nameMatch;
    }

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        // The name is used as given, without normalizing.
        return nameMatch.matchString(callInfo.getMethod().getMethodName());
    }
}
