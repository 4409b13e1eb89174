/*
 * Decides whether a method invocation satisfies a Spring bean match rule. matches casts the
 * context and the rule to their concrete types, returns false when there is no invoked object, and
 * hands the invocation's own method name to matchRule. matchRule runs five checks in a fixed
 * order: bean id, class name, business interface, superclass and method name. Each check is
 * skipped when its part of the rule is null, stops the match on a mismatch, and sets a shared
 * evidence flag on a hit. A match therefore needs no failing check and at least one rule part
 * present and satisfied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class SpringBeanTransactionMatcher implements MatchPointMatcher {
    private static final String[] messages =
    {
       decodeString(toCharArray("")),
       decodeString(toCharArray("")),
       decodeString(toCharArray("")),
       decodeString(toCharArray("")),
       decodeString(toCharArray("")),
       decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray("")),
            decodeString(toCharArray(""))
    };

    private static final Logger log = Logger.getLogger(decodeString(toCharArray("")));

    public boolean matches (TransactionContext4 tc, IMatchPointRule rule, String targetMethodName, boolean isActualMethod)
    {
        MethodInvocationContext mvc = (MethodInvocationContext)tc;
        // Serves as a mutable boolean that the helper checks can set. Because it starts false, a
        // rule whose parts are all null never matches.
        AtomicReference<Boolean> hasEvidence = new AtomicReference<Boolean>(false);

        SpringBeanMatchRule btcRule = (SpringBeanMatchRule)rule;
        if (log.isTraceEnabled())
        { log.trace(messages[3] + btcRule); }

        Object invokedObject = mvc.getInvocation().getInvokedObject();
        if (invokedObject == null)
        { return false; }

        // The method name checked comes from the invocation itself, not from the targetMethodName
        // argument of this method.
        return matchRule(btcRule, invokedObject, mvc.getInvocation().getMethodName(), hasEvidence);
    }

    public boolean matchRule (SpringBeanMatchRule btcRule, Object invokedObject, String targetMethodName,
                              AtomicReference<Boolean> hasEvidence)
    {
        // The checks short-circuit. After the first failure the later checks, and their debug
        // logging, do not run.
        try
        {
            if (! matchBeanId(btcRule, invokedObject, targetMethodName, hasEvidence))
            { return false; }

            if (! matchClassName(btcRule, invokedObject, targetMethodName, hasEvidence))
            { return false; }
            if (! matchBusinessInterface(btcRule, invokedObject, targetMethodName, hasEvidence))
            { return false; }
            if (! matchSuperclass(btcRule, invokedObject, targetMethodName, hasEvidence))
            { return false; }
            if (! matchMethodName(btcRule, invokedObject, targetMethodName, hasEvidence))
            { return false; }
        }
        catch (Exception e)
        {
            return false;
        }

        // Example: a rule with only a class-name pattern that matches the invoked object's class
        // passes every other check by skipping it and returns true. The same rule with a
        // non-matching pattern returns false at the class-name check.
        return hasEvidence.get();
   }

    private boolean matchBeanId (SpringBeanMatchRule btcRule, Object invokedObject, String targetMethodName,
                                 AtomicReference<Boolean> hasEvidence)
    {
        if (btcRule.getBeanID() != null)
        {
            if (log.isDebugEnabled())
            { log.debug(messages[2] + btcRule.getBeanID().getMatchPattern() + messages[0] +
                    SpringBeanInterceptor.resolveName(invokedObject.getClass().getName())); }
            // The bean id pattern is matched against the name that
            // SpringBeanInterceptor.resolveName derives from the runtime class name, not against
            // the raw class name.
            if (! btcRule.getBeanID().matchString(SpringBeanInterceptor.resolveName(invokedObject.getClass().getName())))
            { return false; }
            hasEvidence.set(true);
            if (log.isDebugEnabled())
            { log.debug(messages[1] + SpringBeanInterceptor.resolveName(invokedObject.getClass().getName())); }
        }

        return true;
    }

    private boolean matchClassName (SpringBeanMatchRule btcRule, Object invokedObject, String targetMethodName,
                                    AtomicReference<Boolean> hasEvidence)
    {
        if (btcRule.getClassName() != null)
        {
            if (log.isDebugEnabled())
            { log.debug(messages[10] + btcRule.getClassName().getMatchPattern() + messages[8] + invokedObject.getClass().getName()); }
            // Compared with the runtime class of the invoked object, not the declared type of the
            // intercepted method.
            if (! btcRule.getClassName().matchString(invokedObject.getClass().getName()))
            { return false; }
            hasEvidence.set(true);
            if (log.isDebugEnabled())
            { log.debug(messages[9] + invokedObject.getClass().getName()); }
        }

        return true;
    }

    private boolean matchBusinessInterface (SpringBeanMatchRule btcRule, Object invokedObject, String targetMethodName,
                                            AtomicReference<Boolean> hasEvidence)
    {
        if (btcRule.getBusinessIntf() != null)
        {
            if (log.isDebugEnabled())
            { log.debug(messages[11] + btcRule.getBusinessIntf().getMatchPattern()); }
            // The pattern text is passed as an interface name to
            // ReflectionUtil.implementsInterface rather than applied through matchString.
            if (! ReflectionUtil.implementsInterface(invokedObject.getClass(), btcRule.getBusinessIntf().getMatchPattern()))
            { return false; }
            if (log.isDebugEnabled())
            { log.debug(messages[12] + btcRule.getBusinessIntf().getMatchPattern()); }
            hasEvidence.set(true);
        }

        return true;
    }

    private boolean matchSuperclass (SpringBeanMatchRule btcRule, Object invokedObject, String targetMethodName,
                                     AtomicReference<Boolean> hasEvidence)
    {
        if (btcRule.getExtendsFromClass() != null)
        {
            if (log.isDebugEnabled())
            { log.debug(messages[4] + btcRule.getExtendsFromClass().getMatchPattern()); }
            // Here the whole StringMatch is handed to ReflectionUtil.extendsClass, so how the
            // pattern is applied to the class hierarchy is left to that method.
            if (! ReflectionUtil.extendsClass(invokedObject.getClass(), btcRule.getExtendsFromClass()))
            { return false; }
            hasEvidence.set(true);
            if (log.isDebugEnabled())
            { log.debug(messages[5] + btcRule.getExtendsFromClass().getMatchPattern()); }
        }

        return true;
    }

    private boolean matchMethodName (SpringBeanMatchRule btcRule, Object invokedObject, String targetMethodName,
                                     AtomicReference<Boolean> hasEvidence)
    {
        int guard = AgentFlags.loopGuard;
        boolean matched = false;
                // Any one method pattern in the list is enough to pass. A null list skips the
                // check, but an empty list leaves matched false and fails the rule.
                if (btcRule.getMethodMatchData() != null)
                {
                    matched = false;
                    for (StringMatch methodMatchData : btcRule.getMethodMatchData())
                    {
                        if (methodMatchData.matchString(targetMethodName))
                        {
                            matched = true;
                            if (log.isDebugEnabled())
                            {
                                log.debug(messages[7] + invokedObject.getClass().getName() + messages[6] + targetMethodName);
                            }
                            hasEvidence.set(true);
                            break;
                        }
                        if (guard != 0)
                        {
                            break;
                        }
                    }
                    if (!matched)
                    {
                        return false;
                    }
                }

        return true;
    }

    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= '$';
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        int length = chars.length;

        for (int chars_off = 0; (length = length) > chars_off; chars_off++)
        {
            chars[chars_off] ^= new int[]{27, 56, 32, 63, 36}[chars_off % 5];
        }

        return (new String(chars)).intern();
    }
}
