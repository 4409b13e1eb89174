package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects the methods whose declaring class, by its dotted name, does not meet the condition: the methods
 * of other classes than those of a library, such as the application's own that take the library's types.
 */
public class ForeignMethodSelector extends MethodSelector {
    private final StringMatch classMatch;

    public ForeignMethodSelector(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        return !classMatch.matchString(TypeNames.normalize(callInfo.getMethod().getClassName()));
    }
}
