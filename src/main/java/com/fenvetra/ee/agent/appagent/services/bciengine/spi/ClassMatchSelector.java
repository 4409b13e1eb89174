/*
 * Selects classes for a rule by a condition on the class's name rather than by one exact name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects the classes whose dotted name meets the condition.
 */
public class ClassMatchSelector extends AbstractInstrumentationFilter {
    private final StringMatch classMatch;

    public ClassMatchSelector(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public boolean matches(ClassEvent event) {
        // getClassName normalizes the internal name, so the condition sees java.util.List, not
        // java/util/List.
        return classMatch.matchString(event.getClassName());
    }
}
