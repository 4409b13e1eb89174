package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;

/**
 * The hierarchy rule: matches the named class and every class that extends it or implements it.
 */
public class ClassMatchRule3 extends ClassMatchRule {

    public ClassMatchRule3(String className, BaseInterceptor methodMatcher) {
        super(className, methodMatcher);
    }

    public ClassMatchRule3(String className, MethodSignature signature) {
        super(className, signature);
    }

    public ClassMatchRule3(String className, List signatures) {
        super(className, signatures);
    }

    public ClassMatchRule3(String className, String[] methodNames) {
        super(className, methodNames);
    }

    public boolean matchesClass(ClassEvent event) {
        return super.matchesClass(event) || event.getSupertypes().contains(className);
    }
}
