package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A class-only rule: names a class of interest, with every method.
 */
public class ClassMatchRule2 extends ClassMatchRule {

    public ClassMatchRule2(String className) {
        super(className, (BaseInterceptor) null);
    }
}
