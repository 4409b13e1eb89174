package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects the methods whose declaring class, by its dotted name, meets the condition.
 */
public class MethodMatchSelector extends MethodSelector {
    private final StringMatch classMatch;

    public MethodMatchSelector(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        return classMatch.matchString(TypeNames.normalize(callInfo.getMethod().getClassName()));
    }
}
