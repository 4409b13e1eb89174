/*
 * Joins two class selectors with a logical and, for rules that need both conditions to hold.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects the classes that both selectors select.
 */
public class CombinedClassSelector extends AbstractInstrumentationFilter {
    private final AbstractInstrumentationFilter first;
    private final AbstractInstrumentationFilter second;

    public CombinedClassSelector(AbstractInstrumentationFilter first, AbstractInstrumentationFilter second) {
        this.first = first;
        this.second = second;
    }

    public boolean matches(ClassEvent event) {
        // Short-circuits: second is asked only when first accepts, so its cost, such as reading
        // supertypes, is paid only for those classes.
        return first.matches(event) && second.matches(event);
    }
}
