/*
 * Installs two parameter-capture rules in the static ExitCallRuleMatcher and checks that findRule
 * picks the rule whose class match and method name fit the invoked object and method, or returns
 * null when none does. The rules live in static state, so they stay in place for any later test in
 * the same JVM.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ExitCallRuleMatcherTest {

    @Test
    public void theRuleOfTheInvokedClassAndMethodIsFound() {
        // Matches calls to add on exactly java.util.ArrayList.
        ParamCaptureRule byClass = new ParamCaptureRule(POJOMatchType.MATCHES_CLASS, "java.util.ArrayList", "add", "0", "list", false);
        // Matches calls to size on any object that implements java.util.List.
        ParamCaptureRule byInterface = new ParamCaptureRule(POJOMatchType.IMPLEMENTS_INTERFACE, "java.util.List", "size", "0", "any", false);
        ExitCallRuleMatcher.setRules(Arrays.asList(byClass, byInterface));

        assertSame(byClass, ExitCallRuleMatcher.findRule(new MethodExecutionEnvironment(new ArrayList<Object>(), "java.util.ArrayList", "add", new Object[0])));
        // ArrayList has no class rule for size, but it implements List, so the interface rule
        // answers.
        assertSame(byInterface, ExitCallRuleMatcher.findRule(new MethodExecutionEnvironment(new ArrayList<Object>(), "java.util.ArrayList", "size", new Object[0])));
        // StringBuilder is neither an ArrayList nor a List, so no rule applies even though the
        // method name matches.
        assertNull(ExitCallRuleMatcher.findRule(new MethodExecutionEnvironment(new StringBuilder(), "java.lang.StringBuilder", "add", new Object[0])));
    }
}
