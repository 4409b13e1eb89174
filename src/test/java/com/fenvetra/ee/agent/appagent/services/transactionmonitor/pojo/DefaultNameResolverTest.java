/*
 * Checks DefaultNameResolver against POJO rules built with one exact class match and one exact
 * method match, for each class match type and for a call with no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.junit.Test;

import java.util.AbstractList;
import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The POJO discovery's matcher: a call is a POJO entry point when its class matches the rule's class match by the
 * rule's match type and its method name matches one of the rule's method matches.
 */
public class DefaultNameResolverTest {

    /**
     * Builds a rule whose class match and single method match both use EQUALS, so only the match
     * type varies between cases.
     */
    private static POJOMatchRule rule(POJOMatchType type, String className, String method) {
        POJOMatchRule rule = new POJOMatchRule();
        rule.setMatchClassType(type);
        rule.setClassMatch(new StringMatch(StringMatchType.EQUALS, className));
        rule.setMethodMatch(new StringMatch[] {new StringMatch(StringMatchType.EQUALS, method)});
        return rule;
    }

    /**
     * Wraps the call in an invocation context with no arguments and asks the resolver; the last
     * two arguments are null and false in every case.
     */
    private static boolean matches(POJOMatchRule rule, Object invoked, String className, String method) {
        return new DefaultNameResolver().matches(new MethodInvocationContext().forInvocation(invoked, className, method, new Object[0]),
                rule, null, false);
    }

    @Test
    public void classAndMethodMatchByTheRulesMatchType() {
        ArrayList<String> list = new ArrayList<String>();
        assertTrue(matches(rule(POJOMatchType.MATCHES_CLASS, "java.util.ArrayList", "add"), list, "java.util.ArrayList", "add"));
        assertFalse(matches(rule(POJOMatchType.MATCHES_CLASS, "java.util.ArrayList", "add"), list, "java.util.ArrayList", "remove"));
        // Under MATCHES_CLASS a LinkedList rule does not match an ArrayList call, though both
        // classes share supertypes.
        assertFalse(matches(rule(POJOMatchType.MATCHES_CLASS, "java.util.LinkedList", "add"), list, "java.util.ArrayList", "add"));
        // INHERITS_FROM_CLASS matches through the superclass chain, since ArrayList extends
        // AbstractList.
        assertTrue(matches(rule(POJOMatchType.INHERITS_FROM_CLASS, AbstractList.class.getName(), "add"), list, "java.util.ArrayList", "add"));
        // IMPLEMENTS_INTERFACE matches Collection, which ArrayList implements through List; Map,
        // which it does not implement, fails on the next line.
        assertTrue(matches(rule(POJOMatchType.IMPLEMENTS_INTERFACE, "java.util.Collection", "add"), list, "java.util.ArrayList", "add"));
        assertFalse(matches(rule(POJOMatchType.IMPLEMENTS_INTERFACE, "java.util.Map", "add"), list, "java.util.ArrayList", "add"));
        // BEAN_NAME takes arrayList, the class's simple name with a lowercase first letter, as a
        // match for this ArrayList call.
        assertTrue(matches(rule(POJOMatchType.BEAN_NAME, "arrayList", "add"), list, "java.util.ArrayList", "add"));
        // a static method has no invoked object: its class name decides
        assertTrue(matches(rule(POJOMatchType.MATCHES_CLASS, "java.util.Collections", "sort"), null, "java.util.Collections", "sort"));
    }
}
