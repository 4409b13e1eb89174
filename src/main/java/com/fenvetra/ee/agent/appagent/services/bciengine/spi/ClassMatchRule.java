package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;
import java.util.Set;

/**
 * Matches the class of the given name, and its methods by signature, by name or by a selector.
 */
public class ClassMatchRule extends InterceptorRule {

    public ClassMatchRule(String className, BaseInterceptor methodMatcher) {
        super(className, methodMatcher);
    }

    public ClassMatchRule(String className, MethodSignature signature) {
        super(className, signature);
    }

    public ClassMatchRule(String className, List signatures) {
        super(className, new AnyOf(signatures));
    }

    public ClassMatchRule(String className, String[] methodNames) {
        super(className, new MethodNames(methodNames));
    }

    /** Selects the methods whose name meets the condition. */
    public ClassMatchRule(String className, StringMatch methodNameMatch) {
        super(className, new MethodNameMatch(methodNameMatch));
    }

    /** Matches the classes whose name meets the condition. */
    public ClassMatchRule(StringMatch classMatch, BaseInterceptor methodMatcher) {
        super(classMatch, methodMatcher);
    }

    public ClassMatchRule(StringMatch classMatch, MethodSignature signature) {
        super(classMatch, signature);
    }

    public ClassMatchRule(StringMatch classMatch, StringMatch methodNameMatch) {
        super(classMatch, new MethodNameMatch(methodNameMatch));
    }

    /** Every method of the classes whose name meets the condition. */
    public ClassMatchRule(StringMatch classMatch) {
        super(classMatch, (BaseInterceptor) null);
    }

    /** Whether any of the dotted names is the rule's class or meets its condition. */
    protected boolean matchesAny(Set<String> typeNames) {
        for (String supertype : typeNames) {
            if (matchesClassName(supertype)) {
                return true;
            }
        }
        return false;
    }

    /** Matches the class of the name that the class selector accepts too. */
    protected ClassMatchRule(String className, AbstractInstrumentationFilter classSelector, BaseInterceptor methodMatcher) {
        super(className, classSelector, methodMatcher);
    }

    /** Selects a method when any of the signatures does. */
    static class AnyOf extends BaseInterceptor {
        private final List<MethodSignature> signatures;

        AnyOf(List<MethodSignature> signatures) {
            this.signatures = signatures;
        }

        public boolean isInstrumentable(MethodDescriptor method) {
            for (MethodSignature signature : signatures) {
                if (signature.isInstrumentable(method)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Selects the methods whose name meets a condition. */
    static class MethodNameMatch extends BaseInterceptor {
        private final StringMatch nameMatch;

        MethodNameMatch(StringMatch nameMatch) {
            this.nameMatch = nameMatch;
        }

        public boolean isInstrumentable(MethodDescriptor method) {
            return nameMatch.matchString(method.getMethodName());
        }
    }

    /** Selects every overload of the names. */
    static class MethodNames extends BaseInterceptor {
        private final String[] names;

        MethodNames(String[] names) {
            this.names = names;
        }

        public boolean isInstrumentable(MethodDescriptor method) {
            for (String name : names) {
                if (name.equals(method.getMethodName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
