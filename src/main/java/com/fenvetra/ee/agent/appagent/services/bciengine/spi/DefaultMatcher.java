package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects every method; the rule's other selectors decide.
 */
public class DefaultMatcher extends MethodSelector {

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        return true;
    }
}
