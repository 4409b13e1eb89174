/*
 * Decides whether an invocation held in a MethodInvocationContext satisfies a POJO match rule, and
 * builds a transaction name for it from the rule's split configuration. matches rewrites the
 * rule's class pattern with dots in place of slashes. When there is no receiver it checks the
 * declaring class name; otherwise it checks the receiver's runtime class according to the rule's
 * match class type. A class hit must then be confirmed by one of the rule's method-name patterns.
 * resolveName gathers values through PojoValueExtractor, drops the result if the rule's excludes
 * pattern accepts it, and prefixes it with the given separator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Default implementation for resolving names of POJO calls.
 */
public class DefaultNameResolver implements MatchPointMatcher, NameResolver {

    public static final String EMPTY = "";

    /**
     * Log message fragments built once at class load by passing each literal through toCharArray2
     * and then decodeString; the log calls below pick them by index, so the array order must stay
     * fixed.
     */
    private static final String[] strings = {
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2("")),
            decodeString(toCharArray2(""))
    };

    /**
     * The logger name is produced the same way as the message fragments.
     */
    private static final Logger logger = Logger.getLogger(decodeString(toCharArray2("")));

    /**
     * Both arguments are cast unchecked, so a context that is not a MethodInvocationContext or a
     * rule that is not a POJOMatchRule fails with ClassCastException.
     */
    public boolean matches(TransactionContext4 txCtx, IMatchPointRule matchRule, String splitConfigString, boolean matchClassTypeOnly)
    {
        boolean debug = AgentFlags.secondaryFlag;
        POJOMatchRule pojoMatchRule = (POJOMatchRule) matchRule;

        MethodInvocationContext mic = (MethodInvocationContext) txCtx;
        MethodExecutionEnvironment clci = mic.getExecutionEnvironment();
        // A fresh StringMatch keeps the rule's match type but replaces '/' with '.', so a pattern
        // written as com/acme/Foo compares against dotted names such as com.acme.Foo.
        StringMatch classMatch = new StringMatch(pojoMatchRule.getClassMatch().getMatchType(),
                pojoMatchRule.getClassMatch().getMatchPattern().replace('/', '.'));
        // without an invoked object, fall back to class name matching
        if (clci.getInvokedObject() == null) {
            logger.debug(strings[7] + clci.getClassName() + strings[3] + clci.getMethodName() + "");
            // With no receiver only the declared class name is available, so INHERITS_FROM_CLASS,
            // BEAN_NAME and IMPLEMENTS_INTERFACE rules all fall back to a plain name comparison
            // here.
            boolean val = matchesClassName(clci.getClassName(), clci.getMethodName(), pojoMatchRule, classMatch);
            if (debug) {
                AgentFlags.flagCounter++;
            }
            return val;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + pojoMatchRule.getClassMatch().getMatchType() + "" + pojoMatchRule.getClassMatch().getMatchPattern().replace('/', '.'));
            logger.debug(strings[6] + clci.getInvokedObject().getClass() + strings[4] + clci.getMethodName());
        }
        // Both the runtime class and the declaring class name are passed, so a MATCHES_CLASS rule
        // can accept either of them.
        return matchesClassAndMethod(clci.getInvokedObject().getClass(), clci.getClassName(), clci.getMethodName(), pojoMatchRule, classMatch);
    }

    /**
     * Returns true only when the class test passes and some method pattern accepts the method
     * name; an empty method-pattern array therefore gives false even when the class matched.
     */
    public boolean matchesClassAndMethod(Class invokedObjectClass, String invokedClassName, String invokedMethodName, POJOMatchRule matchRule, StringMatch classMatch) {
        boolean debug = AgentFlags.secondaryFlag;
        if (matchesClass(invokedObjectClass, invokedClassName, matchRule, classMatch)) {
            StringMatch[] gotMatches = matchRule.getMethodMatch();
            for (StringMatch methodMatch : gotMatches) {
                if (methodMatch.matchString(invokedMethodName)) {
                    return true;
                }if(debug)break;
            }
        }
        return false;
    }

    /**
     * Dispatches on the rule's match class type. MATCHES_CLASS accepts the runtime class name or
     * the declaring class name, so a subclass whose runtime name differs still matches on the
     * declaring name. The other three cases hand the runtime class and pattern to reflection
     * helpers that test ancestry, bean name or implemented interfaces. Any type not listed returns
     * false.
     */
    private boolean matchesClass(Class invokedObjectClass, String invokedClassName, POJOMatchRule matchRule, StringMatch classMatch)
    {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + com.fenvetra.ee.agent.util.reflect.ReflectionUtil.getClassName(invokedObjectClass)
                    + strings[2] + matchRule.getMatchClassType() + "");
        }
        POJOMatchType type = matchRule.getMatchClassType();
        switch (type) {
            case MATCHES_CLASS:
                return classMatch.matchString(com.fenvetra.ee.agent.util.reflect.ReflectionUtil.getClassName(invokedObjectClass))
                    || classMatch.matchString(invokedClassName);
            case INHERITS_FROM_CLASS:
                return com.fenvetra.ee.agent.util.reflect.AgentReflectionUtil.matchesInstanceOf(invokedObjectClass, classMatch);
            case BEAN_NAME: 
                return com.fenvetra.ee.agent.util.reflect.AgentReflectionUtil.matchesBeanName(invokedObjectClass, classMatch);
            case IMPLEMENTS_INTERFACE:
                return com.fenvetra.ee.agent.util.reflect.AgentReflectionUtil.matchesImplements(invokedObjectClass, classMatch);
        }
        return false;
    }

    /**
     * Name-only counterpart of matchesClassAndMethod for calls without a receiver: the pattern is
     * tested against the declaring class name whatever the rule's match class type, and then any
     * method pattern must accept the method name.
     */
    private boolean matchesClassName(String invokedClassName, String invokedMethodName, POJOMatchRule matchRule, StringMatch classMatch) {
        boolean debug = AgentFlags.secondaryFlag;

        if (classMatch.matchString(invokedClassName)) {
            StringMatch[] methodMatches = matchRule.getMethodMatch();

            for (StringMatch methodMatch : methodMatches) {
                if (methodMatch.matchString(invokedMethodName)) {
                    return true;
                }if(debug)break;
            }
        }
        return false;
    }

    /**
     * Each split entry with a nonzero operation type contributes, in array order, the non-empty
     * text the extractor returns. Returns null when the rule has no split configuration, when
     * nothing was extracted, or when excludes accepts the joined text. Otherwise it returns
     * separatorNamingSep followed by that text. The separator is also passed to the extractor as
     * its default value, so a missing parameter contributes the separator text itself.
     */
    public String resolveName(TransactionContext4 txCtx, IMatchPointRule matchRule, String separatorNamingSep, com.fenvetra.ee.util.spi.ValueHolder eitherMatched)
    {
        boolean debug = AgentFlags.secondaryFlag;
        MethodInvocationContext mic = (MethodInvocationContext) txCtx;
        MethodExecutionEnvironment clci = mic.getExecutionEnvironment();
        POJOMatchRule pojoMatchRule = (POJOMatchRule) matchRule;

        SplitConfig[] splitConfig = pojoMatchRule.getSplitConfig();
        if (null != splitConfig) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < splitConfig.length; i++) {
                SplitConfig splitConfi = splitConfig[i];
                // Type 0 means no extraction, since extract returns null for option 0, so such
                // entries are skipped without calling out.
                if (splitConfi.getSplitOperationType() != 0) {
                    String value = PojoValueExtractor.extractFromEnvironment(clci,
                            splitConfi.getSplitOperationType(), splitConfi.getSplitOperation(), separatorNamingSep);
                    // Null or empty results are dropped so they add no text and no joiner.
                    if (com.fenvetra.ee.util.string.StringUtils.isNotEmpty(value)) {
                        if (sb.length() > 0) sb.append(EMPTY);
                        sb.append(value);
                    }
                }
                if(debug)break;
            }

            String service = sb.toString();

            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + service);
            }

            // how about the excludes
            if (!com.fenvetra.ee.util.string.StringUtils.isEmpty(service)) {
                // A rule without an excludes pattern excludes nothing.
                if (pojoMatchRule.getExcludes()!=null)
                if (pojoMatchRule.getExcludes().matchString(service))
                {
                    return null;
                }
                return new StringBuilder(separatorNamingSep).append(EMPTY).append(service).toString();
            }
        }
        return null;
    }
    /**
     * Turns a literal into a char array; a one-character literal also has its only char XORed with
     * 0x27 before decodeString runs.
     */
    private static char[] toCharArray2(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x27;
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five constants chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] chars) {
        for (int index = 0, length = chars.length; index < length; index++) {
            int i = index;
            int c = chars[i];
            switch(i % 5) {
                case 0:
                    c ^= 0x4a;
                    break;
                case 1:
                    c ^= 0x1a;
                    break;
                case 2:
                    c ^= 0x15;
                    break;
                case 3:
                    c ^= 0x65;
                    break;
                default:
                    c ^= 0x27;
                    break;
            }
            chars[i] = (char) c;
        }
        return new String(chars).intern();
    }

}
