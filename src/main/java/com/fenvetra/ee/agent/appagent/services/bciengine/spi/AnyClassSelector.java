package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects every class; the rule's other selectors decide.
 */
public class AnyClassSelector extends AbstractInstrumentationFilter {

    public boolean matches(ClassEvent event) {
        return true;
    }
}
