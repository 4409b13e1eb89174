/*
 * Builds interceptor rules in two steps: the public builders first choose a method selector from
 * the method arguments, then create wraps that selector in a class rule chosen by the match type.
 * The builders other than createServletMatcher end in createMatcher, so the order in which it
 * tests the arguments applies to all of them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Rules for the controller's POJO method definitions: the match type picks the class rule
 * (the class, its subclasses, the implementers of an interface, or the classes with an annotation).
 */
public class MethodMatcherFactory {

    /**
     * @param parameterTypes the exact parameter types, or null for every overload
     * @param noArgsOnly only the overload without parameters
     * @param methodNameMatch a condition on method names, used when no method name is given
     */
    public static InterceptorRule createMatcher(POJOMatchType matchType, String className, String methodName,
                                               List<String> parameterTypes, boolean noArgsOnly,
                                               StringMatch methodNameMatch, Logger logger) {
        // The tests run in a fixed order, and the first that holds wins. For example, with
        // noArgsOnly true and parameterTypes ["int"], the no-parameter signature is chosen and the
        // list is ignored.
        BaseInterceptor methods;
        // A name condition applies only when methodName is null. If both are null, the later
        // branches still run with a null method name.
        if (methodName == null && methodNameMatch != null) {
            methods = InstrumentationRuleFactory.forMethodName(methodNameMatch);
        } else if (noArgsOnly) {
            // The empty array stands for no parameters, so only the overload without parameters
            // matches.
            methods = new MethodSignature(methodName, new String[0]);
        } else if (parameterTypes != null) {
            // The list is copied into an array of exactly its size, keeping the order of the
            // parameter types.
            methods = new MethodSignature(methodName, parameterTypes.toArray(new String[parameterTypes.size()]));
        } else {
            // Reached when parameterTypes is null and noArgsOnly is false, which the doc gives as
            // every overload. The cast fixes which MethodSignature constructor is called.
            methods = new MethodSignature(methodName, (String) null);
        }
        // The message is built only when a logger is given and debug is on. A null methodName
        // prints as "null".
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Rule " + matchType + " " + className + "." + methodName);
        }
        return create(matchType, className, methods);
    }

    public static InterceptorRule createRule(POJOMatchType matchType, String className, String methodName,
                                             List<String> parameterTypes, boolean noArgsOnly,
                                             StringMatch methodNameMatch, Logger logger) {
        return createMatcher(matchType, className, methodName, parameterTypes, noArgsOnly, methodNameMatch, logger);
    }

    /** Every overload of the method. */
    public static InterceptorRule createMatcher(POJOMatchType matchType, String className, String methodName, Logger logger) {
        // Passes null parameterTypes, false and no name condition, so createMatcher always takes
        // its last branch.
        return createMatcher(matchType, className, methodName, null, false, null, logger);
    }

    public static InterceptorRule createServletMatcher(POJOMatchType matchType, String className, List<MethodSignature> signatures) {
        // Skips the argument tests of createMatcher; the method selector comes straight from the
        // signature list.
        return create(matchType, className, InstrumentationRuleFactory.fromSignatures(signatures));
    }

    private static InterceptorRule create(POJOMatchType matchType, String className, BaseInterceptor methods) {
        // A null matchType throws NullPointerException here, because Java cannot switch on a null
        // enum value.
        switch (matchType) {
            case INHERITS_FROM_CLASS:
                return new ClassMatchRule3(className, methods);
            case IMPLEMENTS_INTERFACE:
                return new ClassMatchRule4(className, methods);
            case HAS_CLASS_ANNOTATION:
                return new AnnotationClassMatcher(className, methods);
            // Any match type not listed above, an exact class match among them, gives a plain
            // ClassMatchRule.
            default:
                return new ClassMatchRule(className, methods);
        }
    }
}
