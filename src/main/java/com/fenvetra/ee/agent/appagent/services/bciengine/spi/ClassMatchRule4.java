package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;

/**
 * The interface rule: matches each class, not itself an interface, that implements the named
 * interface directly or through its supertypes.
 */
public class ClassMatchRule4 extends ClassMatchRule {

    public ClassMatchRule4(String interfaceName, BaseInterceptor methodMatcher) {
        super(interfaceName, methodMatcher);
    }

    public ClassMatchRule4(String interfaceName, MethodSignature signature) {
        super(interfaceName, signature);
    }

    public ClassMatchRule4(String interfaceName, List signatures) {
        super(interfaceName, signatures);
    }

    public ClassMatchRule4(String interfaceName, String[] methodNames) {
        super(interfaceName, methodNames);
    }

    protected boolean matchesClassOf(ClassEvent event) {
        return !event.isInterface() && event.getSupertypes().contains(className);
    }
}
