package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The class of the name, with the methods that the selector selects in it.
 */
public class ClassSpecMatchRule extends ClassMatchRule {

    public ClassSpecMatchRule(String className, BaseInterceptor methodSpec) {
        super(className, methodSpec);
    }
}
