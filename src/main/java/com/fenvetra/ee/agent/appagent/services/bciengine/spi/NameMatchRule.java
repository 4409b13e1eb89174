/*
 * Accepts a loading class when its normalized name meets the condition, so a rule can pick classes
 * by pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * The classes whose dotted name meets the condition.
 */
public class NameMatchRule extends CallSite {
    private final StringMatch nameMatch;

    public NameMatchRule(StringMatch nameMatch) {
        this.nameMatch = nameMatch;
    }

    public boolean matches(ClassEvent event) {
        return nameMatch.matchString(TypeNames.normalize(event.getClassName()));
    }
}
