package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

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

    public ClassMatchRule4(String className, StringMatch methodNameMatch) {
        super(className, new MethodNameMatch(methodNameMatch));
    }

    /** The rule's class is any class whose dotted name meets the condition. */
    public ClassMatchRule4(StringMatch classMatch, StringMatch methodNameMatch) {
        super(classMatch, new MethodNameMatch(methodNameMatch));
    }

    public ClassMatchRule4(StringMatch classMatch) {
        super(classMatch);
    }

    protected boolean matchesClassOf(ClassEvent event) {
        return !event.isInterface() && matchesAny(event.getInterfaceNames());
    }
}
