/*
 * Each test installs receiver rules in the static ReceiverRuleMatcher and checks findMatchingRule
 * against method execution environments. A rule matches by interface, by exact class or by
 * superclass of the invoked object, and also by method name. When the call is static and there is
 * no receiver object, the class name carried by the environment is compared with the rule's class
 * name. Because the rules are static state, each test installs its own before checking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ReceiverRuleMatcherTest {

    @Test
    public void theReceiverRuleOfTheInvokedObjectsTypeAndMethodIsFound() {
        // Matches add on any object that implements java.util.List.
        ReceiverRule byInterface = new ReceiverRule(ReceiverRule.MatchType.INTERFACE, "java.util.List", "add", "0");
        // Matches append on exactly java.lang.StringBuilder.
        ReceiverRule byClass = new ReceiverRule(ReceiverRule.MatchType.CLASS, "java.lang.StringBuilder", "append", "0");
        ReceiverRuleMatcher.setRules(Arrays.asList(byInterface, byClass));

        // ArrayList implements List, so the interface rule answers for add.
        assertSame(byInterface, ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(new ArrayList<Object>(), "java.util.ArrayList", "add", new Object[1])));
        assertSame(byClass, ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(new StringBuilder(), "java.lang.StringBuilder", "append", new Object[1])));
        // No rule names remove, so the result is null even though the receiver type matches.
        assertNull(ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(new ArrayList<Object>(), "java.util.ArrayList", "remove", new Object[1])));
    }

    @Test
    public void aStaticCallIsMatchedByTheRulesClassName() {
        // An INTERFACE rule whose class name is used as is when the call has no receiver.
        ReceiverRule rule = new ReceiverRule(ReceiverRule.MatchType.INTERFACE, "com.example.Receiver", "onMessage", "0");
        ReceiverRuleMatcher.setRules(Arrays.asList(rule));

        // A null receiver marks a static call; the class name com.example.Receiver equals the
        // rule's name, so the rule matches.
        assertSame(rule, ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(null, "com.example.Receiver", "onMessage", new Object[1])));
        // A different class name with the same method does not match.
        assertNull(ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(null, "com.example.Other", "onMessage", new Object[1])));
    }

    @Test
    public void aSuperclassRuleMatchesAnInstanceOfASubclass() {
        // Matches add on any instance whose class extends java.util.AbstractList.
        ReceiverRule rule = new ReceiverRule(ReceiverRule.MatchType.SUPERCLASS, "java.util.AbstractList", "add", "0");
        ReceiverRuleMatcher.setRules(Arrays.asList(rule));

        assertSame(rule, ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(new ArrayList<Object>(), "java.util.ArrayList", "add", new Object[1])));
        // CopyOnWriteArrayList implements List without extending AbstractList, so the superclass
        // rule rejects it.
        assertNull(ReceiverRuleMatcher.findMatchingRule(new MethodExecutionEnvironment(new CopyOnWriteArrayList<Object>(), "java.util.concurrent.CopyOnWriteArrayList", "add", new Object[1])));
    }
}
